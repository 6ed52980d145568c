package com.evrovan.speech.stubs;

import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xiph.speex.SpeexEncoder;

/**
 * Stand-in for the native Speex codec (libspeex_sogou_v43): a Robolectric shadow of the native
 * methods PreprocessTask reaches, handing on to Debian's pure Java Speex (libjspeex-java).
 * Multimedia mode is wideband 16 kHz, speech mode narrowband 8 kHz.
 */
@Implements(value = SpeexIMEInterface.class, isInAndroidSdk = false)
public class ShadowSpeexIMEInterface {
    private SpeexEncoder speechEncoder;
    private SpeexEncoder multimediaEncoder;
    private int speechQuality;
    private int multimediaQuality;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int open(int speechQuality, int speechRecMode, int multimediaQuality, int multimediaMode) {
        this.speechQuality = speechQuality;
        this.multimediaQuality = multimediaQuality;
        speechEncoder = newEncoder(0, speechQuality, 8000);
        multimediaEncoder = newEncoder(1, multimediaQuality, 16000);
        return 0;
    }

    @Implementation
    protected void close() {
        speechEncoder = null;
        multimediaEncoder = null;
    }

    @Implementation
    protected int dspOpen(int bitrate) {
        return 0;
    }

    @Implementation
    protected void dspClose() {
    }

    /**
     * Bytes that encoding size samples gives: mode 1 is speech, 0 multimedia.
     */
    @Implementation
    protected int destSize(int mode, int size) {
        return mode == 1 ? encodedSize(0, speechQuality, 8000, size) : encodedSize(1, multimediaQuality, 16000, size);
    }

    /** Bytes of size samples encoded in Speex mode (0 narrowband, 1 wideband) at this quality. */
    static int encodedSize(int mode, int quality, int sampleRate, int size) {
        return encode(newEncoder(mode, quality, sampleRate), new short[size], 0, new byte[size * 2], size);
    }

    @Implementation
    protected int encodeSpeech(short[] lin, int offset, byte[] encoded, int size) {
        return encode(speechEncoder, lin, offset, encoded, size);
    }

    @Implementation
    protected int encodeMultimedia(short[] lin, int offset, byte[] encoded, int size) {
        return encode(multimediaEncoder, lin, offset, encoded, size);
    }

    private static SpeexEncoder newEncoder(int mode, int quality, int sampleRate) {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(mode, quality, sampleRate, 1);
        return encoder;
    }

    private static int encode(SpeexEncoder encoder, short[] lin, int offset, byte[] encoded, int size) {
        int frame = encoder.getFrameSize();
        int written = 0;
        for (int pos = offset; pos + frame <= offset + size; pos += frame) {
            encoder.processData(lin, pos, frame);
            written += encoder.getProcessedData(encoded, written);
        }
        return written;
    }
}
