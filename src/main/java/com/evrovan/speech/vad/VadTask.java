/*
 * Runs a looper thread that receives raw audio chunks, passes each through a WavVadDetector and
 * forwards the detected speech to the engine's main handler as the processed-data message, keeping
 * the chunk's sequence number in arg1. run() must run on its own thread first; it gives its
 * handler to the engine through setVadTaskHandler. Once the detector or a negative sequence number
 * ends the voice, outgoing sequence numbers are made negative, pending audio is dropped and a stop
 * message quits the loop. No speech before the wait limit, or none at all by the last chunk, is
 * sent to the engine as MSG_ERROR.
 */
package com.evrovan.speech.vad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.settings.CustomizeSetting;
import com.evrovan.speech.utils.LogUtil;

/*************************************************
 * @description VAD线程：对录音数据做端点检测，把有声片段发给主线程
 *************************************************/
public class VadTask implements Runnable {
    /**
     * Set in run() and cleared on stop; messages handled while it is false are dropped.
     */
    private boolean running = false;

    private WavVadDetector.VadResult vadResult;

    int mSampleRate;

    /**
     * Once true, later chunks are ignored; set by a negative sn or by the detector.
     */
    private boolean voiceEnded;
    /**
     * Set when any chunk yields samples and never reset, so later empty results are still
     * forwarded.
     */
    private boolean voiceFound;

    private WavVadDetector wavVadDetector;

    private Handler taskHandler;
    private Handler mainHandler;
    private SogouAsrSemEngine asrEngine;
    private boolean externalAudio;
    private int hopSize;


    public VadTask(SogouAsrSemEngine caller, int sampleRate, boolean isExternalAudio) {

        // With a null caller the constructor returns early, leaving no engine or detector.
        if (caller == null) {
            LogUtil.loge("VadTask constructor, sae is empty, construct VadTask failed, ");
            return;
        }
        this.mSampleRate = sampleRate;
        // 20ms的切片长度
        this.hopSize = (int)(this.mSampleRate * 0.02);

        // 片段结尾
        voiceEnded = false;

        this.asrEngine = caller;
        mainHandler = asrEngine.getAsrSemMainHandler();
        // --------创建VAD
        this.wavVadDetector = new WavVadDetector(16,// 采样精度
                this.mSampleRate,// 采样频率
                (int) (this.mSampleRate * 0.02), // 帧长
                (int) (this.mSampleRate * 0.01),// frameShift
                8192, // holdSize
                2048, // reservedSize
                0.8, // Z
                0.995, // C
                0.96, // mP
                0.99, // mH
                2.2, // b1
                2.5, // b2
                3.0, // b3
                4.0, // b4
                512,// FFT长度
                8, // 平滑宽度的一半
                CustomizeSetting.getMaxAudioTime(),
                asrEngine.isAutoStop());

        running = false;
        this.externalAudio = isExternalAudio;

        voiceFound = false;
    }

    @Override
    public void run() {
        //run 方法和looper以及线程有关
        running = true;
        Looper.prepare();
        taskHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    VadTask.this.dispatchMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        LogUtil.log("initialize  VaskTaskHandler");
        asrEngine.setVadTaskHandler(taskHandler);
        Looper.loop();
    }

    private void dispatchMessage(Message msg) {
        if (!running) {
            LogUtil.loge("VadTask not running ,return");
            return;
        }
        switch (msg.what) {
            case 0: // audio samples
                if (!voiceEnded) {// 片段已经取完了，
                    process((short[]) msg.obj, msg.arg1);
                    if (voiceEnded) {
                        // Queued chunks are removed before the stop is posted, so none of them
                        // reaches the detector after the last one.
                        taskHandler.removeMessages(0);
                        taskHandler.obtainMessage(1).sendToTarget();
                    }
                }
                break;
            case 1: // stop
                Looper.myLooper().quit();
                running = false;
                LogUtil.log("VadTask # receive MSG_STOP, set isThreadRunning to false");
                break;
            default:
                break;
        }
    }


    //返回给主线程的sn，是负值，用来代表当前的音频切割已经结束，音频切割线程有两种触发方式：
    //自动检测到用户说完话和说话过程被按键打断。
    public void process(short[] rawData, int sn) {
        if (rawData == null) {
            LogUtil.loge("rawdata == null in preprocess()");
        } else {
            // 根据sn看这一段数据是不是最后一段数据
            if (sn < 0) {
                voiceEnded = true;
            }
            short[] data;
            // sn 0 skips the detector and the raw chunk is forwarded unchanged; any other sn is
            // run through detection.
            if (sn != 0) {
                data = runDetector(rawData);
            } else {
                data = rawData;
            }
            // 如果数据非空，就认为有声，将语音发送给主线程
            // 结束时还没有检测到语音，则报错
            if (data != null && data.length > 0) voiceFound = true;
            // A chunk is forwarded while speech has been found or sn is not negative, so sn 3 with
            // empty detector output is still sent, carrying null or an empty array; only a last
            // chunk with no speech ever found becomes an error instead.
            if (voiceFound || sn >= 0) {
                // Once the voice has ended, a positive sn is negated so the main thread sees the
                // end marker; sn 0 stays 0.
                if (voiceEnded && sn > 0) {
                    sn = -sn;
                }
                if (voiceEnded && (data == null || data.length == 0)) {
                    // An ending chunk with no samples is replaced by 320 zeros, one hopSize at 16
                    // kHz, so the last message still carries audio.
                    data = new short[320];
                }
                Message msgNext = mainHandler.obtainMessage(SogouAsrSemEngine.MSG_RECEIVE_VAD_PROCESSED_DATA);
                //sn为负值表示音频已结束
                msgNext.arg1 = sn;
                msgNext.obj = data;
                msgNext.sendToTarget();
            } else {
                handleSilence("no voice detected when stop");
            }
        }
    }

    private void handleSilence(String throwMsg) {
        LogUtil.loge("VadTask, handleSilenceVoice," + throwMsg);
        reportError(throwMsg);
    }

    /*************************************************
     * @description runDetector
     *************************************************/
    private short[] runDetector(short[] audioData) {
        // Feeds the whole chunk to the detector, then takes out the speech gathered so far in
        // multiples of hopSize.
        int len = audioData.length;
        vadResult = this.wavVadDetector.detect(audioData, len);

        LogUtil.log(String.format("wavVadDetector:%s", String.valueOf(vadResult)));
        // The OR keeps voiceEnded set once either source has ended the voice.
        voiceEnded |= vadResult.voiceEnded;
        if (vadResult.voiceEnded) {
            LogUtil.loge("voiceEnd detected in vad");
            // On a detector-reported end the engine is told to stop listening, and this chunk is
            // still extracted and forwarded.
            asrEngine.stopListening();
        }
        // A timeout is reported but extraction still runs; with no speech found it returns null.
        if (vadResult.speechTimeOut) {
            reportError("no voice detected in max begin wait time");
            LogUtil.loge("handleSilentSpeexData called, wavVadDetector.m_quit_silently in vad()");
        }

        return this.wavVadDetector.extractSlice(this.hopSize);
    }

    // ERROR
    private void reportError(String what) {
        if (mainHandler != null && asrEngine != null && asrEngine.isAsrEngineWorking()) {
            Message msg = mainHandler.obtainMessage(SogouAsrSemEngine.MSG_ERROR);
            // MSG_ERROR carries code -106 and the reason text. It is only sent while the
            // engine is working.
            msg.arg1 = -106;
            msg.obj = what;
            msg.sendToTarget();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void forceSpeechState() {
        // Marks speech as found, so feed stops filling the hold buffer and detect takes the speech
        // path; since firstFound is false the held pre-speech samples are never collected, and the
        // next silent chunk starts endWaitTime afresh.
        this.wavVadDetector.vadResult.speech = true;
        this.wavVadDetector.vadResult.firstFound = false;
        this.wavVadDetector.vadResult.speechFound = true;
    }

    public void stop() {
        // Can be called from any thread: drops queued audio and posts the stop, and does nothing
        // before run() has created the handler.
        if (running && taskHandler != null) {
            taskHandler.removeMessages(0);
            taskHandler.obtainMessage(1).sendToTarget();
        }
    }

}
