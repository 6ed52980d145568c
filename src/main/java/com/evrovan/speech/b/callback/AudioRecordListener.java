/*
 * Callbacks a recorder uses to report capture start, pause, resume and end, each audio chunk with
 * its sequence number, and read errors.
 */
package com.evrovan.speech.b.callback;

public interface AudioRecordListener {
    //语音录制开始
    void onAudioBegin();

    //语音录制暂停
    void onAudioPause();

    //语音录制重新开始
    void onAudioResume();

    //语音录制结束
    void onAudioEnd();

    //接收到语音数据
    void onAudioDataReceived(int sn, short[] buffers);

    //语音数据录制发生错误
    void onAudioError(int err, String msg);
}
