/*
 * Callback contract for recognition processing: final and partial results arrive as
 * SpeechSemResult, failures as SpeechError.
 */
package com.evrovan.speech.listener;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;

public interface AsrProcessListener {
    /**
     * 返回识别结果
     */
    void onProcessAsrResult(SpeechSemResult result);

    /**
     * 返回部分识别结果
     */
    void onProcessAsrPartResult(SpeechSemResult result);

    void onProcessError(SpeechError error);
}
