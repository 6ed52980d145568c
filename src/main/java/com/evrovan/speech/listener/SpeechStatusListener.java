/*
 * Callbacks for per-word recognition detail: a word with its begin and end range and weight, a
 * word with weight only, and errors.
 */
package com.evrovan.speech.listener;

import com.evrovan.speech.entity.SpeechError;

public interface SpeechStatusListener {

    /**
     * 返回词的范围及权重
     */
    void onRangeUpdate(String word, int begin, int end, float weight);

    /**
     * 返回词及其权重
     */
    void onTextConfidence(String word, float weight);

    /**
     * 返回错误信息
     */
    void onErrorOccurred(SpeechError error);

}
