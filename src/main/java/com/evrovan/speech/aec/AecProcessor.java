/*
 * Cancels echo in interleaved two-channel audio through the native library and sends the cleaned
 * signal to an AecCallback in fixed blocks. Audio arrives through onAudioDataReceived, which posts
 * it to a Handler on the thread running run(). That thread splits each buffer into microphone and
 * reference channels, passes them to InitJni.aecProcess, and cuts the output into 3200-sample
 * blocks. A leftover shorter than a block is carried in cache to the next buffer. run() must be
 * started on its own thread before any data or stop request, since both are dropped while handler
 * is null.
 */
package com.evrovan.speech.aec;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.speech.callback.AecCallback;
import com.evrovan.speech.b.callback.AudioRecordListener;
import com.evrovan.speech.settings.CustomizeSetting;
import com.evrovan.speech.utils.InitJni;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.SpeechConfig;
import com.evrovan.speech.vad.WavVadDetector;

public class AecProcessor implements AudioRecordListener, Runnable {

    /**
     * Scratch output array of 50000 shorts passed to the native call next to buffer; its contents
     * are never read here.
     */
    private short[] aec_out = new short[500 * 100];
    private short[] micdata;
    private short[] refdata;
    private Handler handler;
    /**
     * Receives the echo-cancelled samples from the native call; only the first output_size[0]
     * entries are valid after each call.
     */
    private short[] buffer = new short[500 * 100];
    private short[] aecData;
    private int timestamp = 0;
    private int id = 0;
    /**
     * Single-element arrays act as out-parameters that aecProcess fills; voice[0] and scoreend[0]
     * steer the begin timeout and the end-of-speech branch in processed.
     */
    private int[] score = new int[1];
    private int[] scoreend = {0};
    private int[] voice = {0};
    private int[] output_size = new int[1];
    private boolean leftIsMic = true;
    /**
     * Running count of output samples; compared with the maximum audio time times sample_rate to
     * cap the length of one session.
     */
    private int tempLength = 0;
    private int sample_rate = 16000;
    /**
     * Seconds of microphone audio seen before any voice is flagged, e.g. a 1600-sample mic buffer
     * adds 0.1 s.
     */
    private double usedTime = 0;
    /**
     * 剩余字节数据
     */
    private short[] cache = new short[0];
    private boolean isEnd = false;
    private AecCallback callback;
    private SpeechConfig configHelper;
    /**
     * Both paths that read this flag send the final remainder the same way.
     */
    private boolean sendFlush = true;
    /**
     * Cleared after the first end of speech, so the begin-wait timeout only covers the first
     * utterance.
     */
    private boolean isFirst = true;
    private boolean isSimulate = false;
    /**
     * Calls init at once, so the native echo canceller is set up on the constructing thread,
     * before run() starts.
     */
    public AecProcessor(AecCallback callback, boolean leftIsMic, boolean sendFlush) {
        this.callback = callback;
        this.leftIsMic = leftIsMic;
        configHelper = SpeechConfig.getInstance();
        this.sendFlush = sendFlush;
        init();
    }

    /**
     * 初始化本地库
     */
    public void init() {
	    // The native instance is created first; the parameter calls that follow apply to it.
	    InitJni.initAec();
    	enableEcho();
    	InitJni.setPara(3,3);
    }


    @Override
    public void run() {
        // Gives this thread a Looper; the no-argument Handler below binds to it, so the handler
        // only exists once run() has reached this point.
        Looper.prepare();
        // Reset on each start so a processor stopped earlier can process again.
        isEnd = false;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        aecData = (short[]) msg.obj;
                        splitLR(aecData);
                        // Both length arguments are ignored by processed; it reads micdata and
                        // refdata, which splitLR has just replaced.
                        processed(micdata.length, refdata.length, buffer);
                        break;
                    case 1:
                        // Set before the queues are cleared so that any processed call still
                        // running returns early.
                        isEnd = true;
                        if (handler != null) {
                            handler.removeMessages(1);
                            handler.removeMessages(0);
                            handler = null;
                        }
                        // Ends Looper.loop() below, which lets run() return and the thread finish.
                        Looper.myLooper().quit();
                        break;
                }
            }
        };

        Looper.loop();
    }

    /**
     * 停止回声消除
     */
    public void stop() {
        // stop() already sets isEnd, so data messages still queued ahead of the quit message are
        // skipped by processed.
        if (isEnd || handler == null) return;
        isEnd = true;
        handler.obtainMessage(1).sendToTarget();
    }

    /**
     * 启动回声消除的函数
     */
    public void enableEcho() {
        InitJni.setPara(1, 1);
    }

    /**
     * 关闭回声消除函数
     */
    public void disableEcho() {
        InitJni.setPara(1, 0);
    }

    /**
     * 将左右声道数据分开
     *
     * @param data
     */
    public void splitLR(short[] data) {
        // Even indexes form the left channel and odd indexes the right; with leftIsMic, [a,b,c,d]
        // gives mic [a,c] and ref [b,d].
        micdata = new short[data.length / 2];
        refdata = new short[data.length / 2];
        if (leftIsMic) {
            for (int i = 0; i < data.length; i++) {
                if (i % 2 == 0) {
                    micdata[i / 2] = data[i];
                } else {
                    refdata[(i - 1) / 2] = data[i];
                }
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                if (i % 2 == 0) {
                    refdata[i / 2] = data[i];
                } else {
                    micdata[(i - 1) / 2] = data[i];
                }
            }
        }
    }

    /**
     * 处理音频消除
     */
    private void processed(int micLength, int refLength, short[] aecOutput) {
        // No output is produced once stop or the end message has set isEnd.
        if (isEnd) {
            return;
        }
        if (refdata != null) {
            InitJni.aecProcess(timestamp, micdata, micdata.length, refdata, refdata.length, aecOutput, aec_out, output_size, voice, score, scoreend);
            // Counts native calls; passed as the frame index on the next call.
            timestamp++;

            // While no voice has been flagged in the first utterance, the timeout reports error
            // -106 and voice ended, then drops this buffer.
            if (!isSimulate && isFirst && voice[0] == 0) {
                usedTime += (micdata.length * 1.0 / sample_rate);
                if (usedTime > WavVadDetector.maxBeginWaitTime) {
                    LogUtil.loge("time out on aec");
                    callback.onError(-106);
                    callback.onVoiceEnded();
                    return;
                }
            }
            // In simulate mode the output is forwarded whole, with the current id and no blocking
            // or caching.
            if (output_size[0] >= 0) {
                if (isSimulate) {
                    short[] processedData = new short[output_size[0]];
                    System.arraycopy(aecOutput, 0, processedData, 0, output_size[0]);
                    callback.onAecAudioDataReceived(id, processedData);
                } else {
                    tempLength += output_size[0];
                    short[] processedData = new short[output_size[0]];
                    System.arraycopy(aecOutput, 0, processedData, 0, output_size[0]);
                    // Prepends the leftover from the previous buffer so blocks stay contiguous
                    // across calls.
                    short[] temp = new short[processedData.length + cache.length];
                    System.arraycopy(cache, 0, temp, 0, cache.length);
                    System.arraycopy(processedData, 0, temp, cache.length, processedData.length);
                    int startIndex = 0;
                    if (scoreend[0] == 0) {//未结束
                        // Sends blocks only while more than 3200 samples remain, so an exact 3200
                        // stays cached: with 7000 samples, two blocks go out and 600 are kept.
                        while (temp.length - (startIndex * 3200) > 3200) {
                            id++;
                            short[] shorts = new short[3200];
                            System.arraycopy(temp, startIndex * 3200, shorts, 0, shorts.length);
                            // Once the total reaches the maximum audio time, the block goes out
                            // with a negative id and the method returns without updating cache.
                            if (tempLength < CustomizeSetting.getMaxAudioTime() * sample_rate) {
                                callback.onAecAudioDataReceived(id, shorts);
                            } else {
                                callback.onAecAudioDataReceived(-id, shorts);
                                return;
                            }
                            startIndex++;
                        }
                        //缓存不足的数据
                        cache = new short[temp.length - (startIndex * 3200)];
                        System.arraycopy(temp, startIndex * 3200, cache, 0, temp.length - (startIndex * 3200));
                    } else {//数据结束
                        // End of speech: resets the out-parameters and isFirst so the next
                        // utterance starts fresh and skips the begin timeout.
                        scoreend[0] = 0;
                        voice[0] = 0;
                        score[0] = 0;
                        isFirst = false;
                        while (temp.length - (startIndex * 3200) > 3200) {
                            id++;
                            short[] shorts = new short[3200];
                            System.arraycopy(temp, startIndex * 3200, shorts, 0, shorts.length);
                            callback.onAecAudioDataReceived(id, shorts);
                            startIndex++;
                        }
                        // The final remainder, shorter than 3200 and possibly empty, gets its own
                        // id.
                        id++;
                        cache = new short[temp.length - (startIndex * 3200)];
                        System.arraycopy(temp, startIndex * 3200, cache, 0, temp.length - (startIndex * 3200));
                        if (sendFlush) {
                            callback.onAecAudioDataReceived(id, cache);
                        } else {
                            callback.onAecAudioDataReceived(id, cache);
                        }
                        // Resets the native state after the utterance is flushed, ready for the
                        // next one.
                        InitJni.resetAec();
                    }
                }
            }
        }
    }

    /**
     * 设置是否模拟发送
     *
     * @param isSimulate
     */
    public void setSimulate(boolean isSimulate) {
        this.isSimulate = isSimulate;
    }

    @Override
    public void onAudioBegin() {

    }

    @Override
    public void onAudioPause() {

    }

    @Override
    public void onAudioResume() {

    }

    @Override
    public void onAudioDataReceived(int flag, short[] data) {
        // Copied to a local because the handler thread may set the field to null at any time.
        Handler h = handler;
        if (h != null) {
            // The flag is passed as arg1, but the handler only reads obj.
            h.obtainMessage(0, flag, 0, data).sendToTarget();
        }
    }

    @Override
    public void onAudioError(int flag, String errMessage) {

    }

    @Override
    public void onAudioEnd() {
        if (handler != null) {
            handler.obtainMessage(1).sendToTarget();
        }
    }
}
