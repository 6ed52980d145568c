/*
 * Session contract: start, feed numbered VAD audio packets, then stop, cancel or destroy.
 */
package com.evrovan.speech.main;

public interface AsrEngine {

    void start();
    void handleVadData(int packetNo, short[] vadData);
    void stop();
    void cancel();
    void destroy();
}
