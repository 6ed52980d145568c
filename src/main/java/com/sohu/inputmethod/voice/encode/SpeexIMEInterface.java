/*
 * Wraps a native Speex codec and preprocessing library that is loaded when the class initializes.
 * Callers get one shared instance from getInterface: the Context overload opens the native codec
 * with the default speech and multimedia quality and mode settings, and the no-argument overload
 * does not. The encodeToRaw overloads feed 16-bit PCM samples to the speech or the multimedia
 * native encoder and either return the encoded byte count or write those bytes to a file. destroy
 * clears the shared instance and then closes the native side.
 */
package com.sohu.inputmethod.voice.encode;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeexIMEInterface {

    private static final boolean DEBUG = false;

    static {
        // Loading runs once, at class initialization; a load failure is only printed, so
        // initialization still completes.
        load();
        LOGD("speex opened");
    }

    private Context mContext;
    private int mNativeContext; // accessed by native methods

    private static final String TAG = "Speex";
    public static final int DEFAULT_SPEECH_REC_QUALITY = 4;
    public static final int DEFAULT_MULTIMEDIA_MODE = 1;
    public static final int DEFAULT_MULTIMEDIA_QUALITY = 7;
    public static final int DEFAULT_BAND = 1;
    public static final int HIGH_BAND = 1;
    public static final int LOW_BAND = 0;
    public static final int DEFAULT_SPEECH_REC_MODE = 0;
    public static final int DEFUALT_MULTIMEDIA_CHANNAL = 1;
    public static final int DEFUALT_SPEECH_CHANNAL = 1;

    // Wrappers for native methods
    public boolean encodeToRaw(ByteArrayOutputStream source, String strDestFileName, boolean isSpeech) {
        // The destination buffer is as large as the raw input in bytes. The PCM bytes are read as
        // shorts in native byte order, so 320 bytes become 160 samples.
        int size = source.toByteArray().length;
        int encodeSize = 0;
        byte[] destBuf = new byte[size];// big enough
        short[] shortSrc = new short[destBuf.length / 2];
        ByteBuffer.wrap(source.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer().get(shortSrc);
        // Get the result
        try {
            // If the native call throws, encodeSize stays 0 and no file is written.
            if (isSpeech)
                encodeSize = encodeSpeech(shortSrc, 0, destBuf, size / 2);
            else
                encodeSize = encodeMultimedia(shortSrc, 0, destBuf, size / 2);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        boolean result = false;
        if (encodeSize > 0) {

            File oFile = new File(strDestFileName);
            // Any existing file is deleted first; if that delete fails, nothing is written and
            // false is returned.
            if (!oFile.exists() || oFile.delete()) {
                try {
                    oFile.createNewFile();

                    BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(strDestFileName));
                    try {
                        dest.write(destBuf, 0, encodeSize);
                        dest.flush();
                    } finally {
                        dest.close();
                    }
                    // Reached only after the write, flush and close have all completed without an
                    // IOException.
                    result = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public int encodeToRaw(short[] src, byte[] dest, boolean isSpeech) {
        int size = src.length;
        // Get the result
        int encodeSize = 0;
        try {
            if (isSpeech)
                encodeSize = encodeSpeech(src, 0, dest, size);
            else
                encodeSize = encodeMultimedia(src, 0, dest, size);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return encodeSize;
    }

    private static void load() {
        try {
            System.loadLibrary("speex_sogou_v43");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * desOffset counts shorts, not bytes, and the pair is written low byte first. For example,
     * 0x1234 at desOffset 3 gives des[6]=0x34 and des[7]=0x12, which needs des.length of at least
     * 8.
     */
    static public boolean shortToByte(short src, byte[] des, int desOffset) {
        if (des.length <= desOffset * 2 + 1)
            return false;
        des[2 * desOffset] = (byte) (src & 0xff);
        des[2 * desOffset + 1] = (byte) (src >> 8 & 0xff);
        return true;
    }

    public int getDestSize(boolean isSpeech, int inputSize) {
        int result = 0;
        int inputMode = 0;
        // Speech maps to native mode 1 and multimedia to mode 0. The result stays 0 if the native
        // call throws.
        if (isSpeech)
            inputMode = 1;
        try {
            result = destSize(inputMode, inputSize);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 if preprocessing throws, so callers cannot tell that case apart from a zero
     * result.
     */
    public int startSpeexdsp(short[] data, short[] bufout) {
        int result = 0;
        try {
            result = dspPreprocess(data, bufout);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getDspDestSize(int encodeSize, int nHeader) {
        int result = 0;
        try {
            result = dspDestSize(encodeSize, nHeader);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Whichever getInterface overload runs first decides which constructor builds the shared
     * instance, and the other overload then returns that same instance.
     */
    static private SpeexIMEInterface sInterface = null;

    static public SpeexIMEInterface getInterface(Context appContext) {
        if (null == sInterface)
            sInterface = new SpeexIMEInterface(appContext);
        return sInterface;
    }

    static public SpeexIMEInterface getInterface() {
        if (null == sInterface)
            sInterface = new SpeexIMEInterface();
        return sInterface;
    }

    /**
     * Leaves mContext null and does not call open.
     */
    private SpeexIMEInterface() {
    }

    private SpeexIMEInterface(Context appContext) {
        mContext = appContext;
        open(DEFAULT_SPEECH_REC_QUALITY, DEFAULT_SPEECH_REC_MODE, DEFAULT_MULTIMEDIA_QUALITY, DEFAULT_MULTIMEDIA_MODE);
    }

    /**
     * The shared reference is cleared before close, so the next getInterface call builds and, with
     * a Context, reopens a fresh instance.
     */
    public void destroy() {
        sInterface = null;
        close();
    }

    public native int encodeSpeech(short[] lin, int offset, byte[] encoded, int size);

    // Native methods
    public native int encodeMultimedia(short[] lin, int offset, byte[] encoded, int size);

    public native int decodeSpeech(byte[] encoded, short[] lin, int offset);

    public native int decodeMultimedia(byte[] encoded, short[] lin, int offset);

    public native int open(int speechQuality, int speechRecMode, int multimediaQuality, int multimediaMode);

    public native void close();

    public native int destSize(int mode, int size);

    public native int dspPreprocess(short[] data, short[] bufout);

    public native int dspDestSize(int encodeSize, int nHeader);

    public native int dspOpen(int bitrate);

    public native void dspClose();

    public native int getEncFrameSizeSpeech();

    public native int getDecFrameSizeSpeech();

    public native int getEncFrameSizeMultimedia();

    public native int getDecFrameSizeMultimedia();

    /**
     * The body is empty, so debug messages are dropped.
     */
    private static void LOGD(String msg) {
    }
}
