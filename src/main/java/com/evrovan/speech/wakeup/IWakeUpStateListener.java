package com.evrovan.speech.wakeup;

/**
 * 装载引擎结果的回调接口
 */
public interface IWakeUpStateListener {

    /**
     * 初始化成功
     */
    void onInitSuccess();

    /**
     * 初始化失败
     * @param errorCode 错误码
     * @param msg 错误信息
     */
    void onInitFailed(int errorCode, String msg);

}
