/*
 * Callbacks covering a voice session: readiness, volume changes, end of speech, errors, partial
 * and final SpeechSemResult values, wake-up keywords answered with a boolean, raw audio as short
 * sample buffers, and notice that the AudioRecord was released.
 */
package com.evrovan.speech.listener;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;

public interface SpeechUserListener {
    /**
     * 准备好接收语音
     */
    void onReadyForSpeech();

    /**
     * 返回音量变化信息
     */
    void onVolumeChanged(double volume);

    /**
     * 语音结束
     */
    void onEndOfSpeech();

    /**
     * 语音识别错误
     */
    void onError(SpeechError error);


    /**
     * 识别结果
     */
    void onResult(SpeechSemResult result);

    /**
     * 返回语音唤醒关键词
     */
    boolean onWakeUpSuccess(String keyword);

    /**
     * 返回原始语音数据
     */
    void onRawBufferReceived(short[] buffer);

    /**
     * AudioRecord已被释放
     */
    void onAudioRecordReleased();

    /**
     * 返回部分识别结果
     */
    void onPartResult(SpeechSemResult semResult);
}
