package com.evrovan.speech.listener;

import com.evrovan.speech.entity.SemResult;
import com.evrovan.speech.entity.SpeechError;

/**
 * 语义结果回调
 */
public interface SemUserListener {
    /**
     * 返回语义结果
     */
    public void onSemResult(SemResult result);

    /**
     * 语义调用错误
     */
    public void onSemError(SpeechError error);

}
