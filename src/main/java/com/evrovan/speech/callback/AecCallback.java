/*
 * Receives echo-cancelled audio blocks, voice-ended notices and error codes from AecProcessor.
 */
package com.evrovan.speech.callback;

public interface AecCallback {
    void onAecAudioDataReceived(int flag, short[] data);

    void onVoiceEnded();

    void onError(int error);
}
