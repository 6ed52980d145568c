/*
 * Error code and message passed to SpeechUserListener.onError; toString prints both, as the
 * example program's output shows.
 */
package com.evrovan.speech.entity;

/**
 * 错误信息实体类
 */
public class SpeechError {
    /** 错误码 */
    public int errorCode;
    /** 错误描述 */
    public String errorMsg;

    public SpeechError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "SpeechError [errorCode=" + errorCode + ", errorMsg=" + errorMsg + "]";
    }
}
