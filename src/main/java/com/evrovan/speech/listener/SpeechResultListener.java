package com.evrovan.speech.listener;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;

/**
 * 返回识别结果监听类
 */
public interface SpeechResultListener {

    /**
     * 返回识别错误信息
     */
    void onFailure(SpeechError error);

    /**
     * 返回部分识别结果
     */
    void onPartialResult(SpeechSemResult result);

    /**
     * 返回最终识别结果
     */
    void onFinalResult(SpeechSemResult result);

}
