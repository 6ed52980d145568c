package com.evrovan.speech.b.source;

/**
 * Both start and stop report success as a boolean rather than throwing.
 */
public interface Controllable {
    //开始录音
    boolean start();

    //结束录音
    boolean stop();
}
