/*
 * Runs a looper thread that receives raw 16-bit audio chunks by message, gathers them in one
 * sample buffer, cuts them into 20 ms frames, encodes each frame with the Speex interface and
 * posts the bytes to the host's output handler as message 5 with the chunk's sequence number.
 * run() must be started on its own thread before any audio can arrive, because it creates the
 * handler and registers it with the host. A negative sequence number marks the last chunk: the
 * leftover partial frame is zero-padded and sent. Message 1 quits the loop and releases the codec
 * and host references.
 */
package com.evrovan.speech.preprocess;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.speech.control.TaskHost;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.utils.LogUtil;
import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;

import java.util.Arrays;

public class PreprocessTask implements Runnable {
    /**
     * Selects narrowband encoding and DSP mode 0; it is set only when the sample rate is 8000, and
     * the constructor fixes the rate at 16000 just before that test.
     */
    private boolean mNarrowband = false;
    SpeexIMEInterface mSpeexInterface = null;
    private short[] mSampleBuffer;
    private TaskHost mTaskHost;
    private Handler outputHandler;
    private boolean isSpeexThreadRunning = false;
    private int mFrameSizeEncode;
    private int mSampleRate;
    private int mDspMode;
    private boolean bSpeexInitReady = false;
    private SogouAsrSemEngine mSogouASREngine;

    /**
     * Capacity in samples of the pending-sample buffer: 960000 samples is 60 seconds at the 16000
     * Hz rate set in the constructor. mBufferValidLen counts how much of its front is valid.
     */
    private final int MAX_SPEEX_CAPACITY = 960000;
    private int mBufferValidLen;
    private int mBufferCap;

    public PreprocessTask(TaskHost taskHost, SogouAsrSemEngine engine) {
        mTaskHost = taskHost;
        outputHandler = mTaskHost.getHandler();
        mSpeexInterface = SpeexIMEInterface.getInterface();
        // init var
        mSampleRate = 16000;
        // 16000 * 0.02 gives 320 samples per frame, and every encoded packet covers exactly this
        // many samples.
        mFrameSizeEncode = (int) (mSampleRate * 0.02);// 20ms packet size
        // The codec must be opened before dspOpen and before any encode; release() closes the two
        // in reverse order.
        mSpeexInterface.open(SpeexIMEInterface.DEFAULT_SPEECH_REC_QUALITY, SpeexIMEInterface.DEFAULT_SPEECH_REC_MODE,
                SpeexIMEInterface.DEFAULT_MULTIMEDIA_QUALITY, SpeexIMEInterface.DEFAULT_MULTIMEDIA_MODE);
        mDspMode = 1;
        if (8000 == mSampleRate) {
            mDspMode = 0;
            mNarrowband = true;
        }
        mSpeexInterface.dspOpen(mDspMode);
        isSpeexThreadRunning = false;
        mBufferCap = MAX_SPEEX_CAPACITY;
        mSampleBuffer = new short[mBufferCap];
        mBufferValidLen = 0;
        mSogouASREngine = engine;
    }

    @Override
    public void run() {

        isSpeexThreadRunning = true;
        // Looper.prepare must come before the Handler is built, since the Handler binds to this
        // thread's looper; Looper.loop then blocks until a stop message quits it.
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // Exceptions are caught and printed so that one bad message does not end the
                    // loop.
                    PreprocessTask.this.dispatchMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        // Registering the handler is how other threads learn where to post audio; until this line
        // runs they have no target.
        mTaskHost.setCallbackHandler(mHandler);
        Looper.loop();
    }

    /*
    1.append samples into buffer
    2.do pack audio
     */
    private void preprocess(short[] rawdata, int sn) {
        bSpeexInitReady = false;
        // A null or empty chunk is logged and skipped without touching the buffer, so a final
        // chunk with a negative sn but no samples flushes nothing.
        if (rawdata == null || rawdata.length == 0) {
            LogUtil.loge(String.format("sn:%d, rawdata == null in preprocess()", sn));
            return;
        }

        // 1. fill buffer
        appendSamples(rawdata, rawdata.length);

        // 2. do pack audio
        packAudioIntoPackets(sn, rawdata, mFrameSizeEncode);
    }

    /**
     * Asks the codec for the largest output size for count samples, allocates that many bytes and
     * encodes the whole buffer into it; returns null for a null buffer or a zero count, which
     * sendPacket treats as nothing to send.
     */
    private byte[] encodeFrame(short[] buffer, int count) {
        byte[] resultContainer = null;
        if (buffer != null && count != 0) {
            int maxDstSize = mSpeexInterface.getDestSize(mNarrowband, count);
            resultContainer = new byte[maxDstSize];
            mSpeexInterface.encodeToRaw(buffer, resultContainer, mNarrowband);
        }
        return resultContainer;
    }

    private Handler mHandler;

    /**
     * Runs on the looper thread: message 0 carries a short[] chunk in obj and its sequence number
     * in arg1, message 1 stops the thread, and anything arriving after the stop is ignored.
     */
    private void dispatchMessage(Message msg) {
        if (!isSpeexThreadRunning) {
            LogUtil.loge("PreprocessTask not running ,return");
            return;
        }
        switch (msg.what) {
            case 0: // audio samples
                // Once the engine reports voice end, later samples are discarded, but the packet
                // whose negative sn marks the end is still encoded and flushed. The queue is then
                // cleared and a stop is queued, so no further audio is encoded after it.
                if (mSogouASREngine != null && mSogouASREngine.isVoiceEnd() && msg.arg1 >= 0) {
                    // voice already ended, drop the samples
                } else {
                    preprocess((short[]) msg.obj, msg.arg1);
                    if (mSogouASREngine != null && mSogouASREngine.isVoiceEnd()) {
                        mHandler.removeMessages(0);
                        mHandler.obtainMessage(1).sendToTarget();
                    }
                }
                break;
            case 1: // stop
                // quit() lets the current message finish; release() then drops the codec, so it
                // must come after the last encode, since encodeFrame uses mSpeexInterface.
                Looper.myLooper().quit();
                isSpeexThreadRunning = false;
                release();
                break;
            default:
                break;
        }
    }

    public void setOutputHandler(Handler outputHandler) {
        this.outputHandler = outputHandler;
    }

    public boolean isRunning() {
        return isSpeexThreadRunning;
    }

    /**
     * Closes the DSP and destroys the codec, then clears the host's callback handler so no more
     * audio is posted here, and drops the host and handler references.
     */
    private void release() {
        mSpeexInterface.dspClose();
        mSpeexInterface.destroy();
        mSpeexInterface = null;

        mTaskHost.setCallbackHandler(null);
        mTaskHost = null;
        outputHandler = null;
        mHandler = null;
    }

    /**
     * Cuts frames from the front of the buffer, encoding each, then shifts the rest to index 0;
     * rawdata is used only for the null check. The loop runs only while more than frameSize
     * samples remain, so with frameSize 320 and 700 samples it sends 0..319 and 320..639 and keeps
     * 60, while 640 samples send one packet and keep 320.
     */
    private synchronized void packAudioIntoPackets(int sn, short[] rawdata, int frameSize) {
        if (rawdata == null || rawdata.length == 0) {
            return;
        }
        short[] pktBuffer = new short[frameSize];
        int startPos = 0;
        if (sn < 0) {
            LogUtil.log(String.format("SpeexTask - packAudioIntoPackets- sn:%d," +
                    " before seperate framesize packet, mBufferValidLen:%d ," +
                    " frameSize:%d", sn, mBufferValidLen, frameSize));
        }
        while (mBufferValidLen - startPos > frameSize) {
            System.arraycopy(mSampleBuffer, startPos, pktBuffer, 0, frameSize);
            startPos = startPos + frameSize;
            sendPacket(pktBuffer, sn);
        }

        // Moves the unsent tail to the front so appendSamples can keep writing at mBufferValidLen;
        // System.arraycopy handles the overlapping ranges as if through a temporary copy.
        System.arraycopy(mSampleBuffer, startPos, mSampleBuffer, 0, mBufferValidLen - startPos);
        mBufferValidLen = mBufferValidLen - startPos;

        if (sn < 0) {
            LogUtil.log(String.format("PreprocessTask-packAudioIntoPackets- sn:%d," +
                    " after seperate framesize packet, mBufferValidLen:%d, frameSize:%d", sn, mBufferValidLen, frameSize));
        }

        // fill rest with 0 and send out
        if (sn < 0 && mBufferValidLen >= 0) {
            LogUtil.log(String.format("SpeexTask - packAudioIntoPackets: sn:%d, mBufferValidLen:%d", sn, mBufferValidLen));
            // For the last chunk the remainder, at most frameSize samples after the loop above,
            // goes into the packet and the rest is zero-filled, so even the final packet is a full
            // frame.
            System.arraycopy(mSampleBuffer, 0, pktBuffer, 0, mBufferValidLen);
            Arrays.fill(pktBuffer, mBufferValidLen, frameSize, (short) 0);
            sendPacket(pktBuffer, sn);
        }
    }

    /**
     * Appends count samples after the valid prefix; it shares the object monitor with
     * packAudioIntoPackets.
     */
    private synchronized void appendSamples(short[] samples, int count) {
        System.arraycopy(samples, 0, mSampleBuffer, mBufferValidLen, count);
        mBufferValidLen += count;
    }

    // encode to speex
    private void sendPacket(short[] arrShort, int sn) {
        // A packet is posted only when encoding produced bytes, an output handler and a host exist
        // and the host is active; otherwise it is dropped without notice.
        byte[] pktResult = encodeFrame(arrShort, arrShort.length);
        if (pktResult != null) {
            if (outputHandler != null) {
                if (mTaskHost != null) {
                    if (mTaskHost.isActive()) {
                        Message msg = outputHandler.obtainMessage(5);
                        msg.obj = pktResult;
                        msg.arg1 = sn;
                        // Once the engine reports voice end, a positive sn is negated so the
                        // receiver sees the end marker on every later packet; sn 0 stays 0.
                        if (mSogouASREngine != null && mSogouASREngine.isVoiceEnd() && msg.arg1 > 0) {
                            msg.arg1 = -msg.arg1;
                        }
                        msg.sendToTarget();
                    }
                }
            }
        }
    }
}
