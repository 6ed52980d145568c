/*
 * Drives WavVadDetector directly with 4096-sample packets. The tests check that speech is found
 * after silence and ends after trailing silence, that silence alone times out after the begin
 * wait, and that 8 kHz input is analysed.
 */
package com.evrovan.speech.vad;

import com.evrovan.speech.SpeechTestSupport;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class WavVadDetectorTest {

    /** Built as VadTask builds it, auto stop on. */
    private static WavVadDetector detector(int sampleRate) {
        // The wait setters are static, so they apply to every detector; each detector() call sets
        // them to 1 again.
        WavVadDetector.setMaxBeginWaitTime(1);
        WavVadDetector.setMaxEndWaitTime(1);
        return new WavVadDetector(16, sampleRate, 320, 160, 8192, 2048, 0.8, 0.995, 0.96, 0.99,
                2.2, 2.5, 3.0, 4.0, 512, 8, 30, true);
    }

    /** Feeds 4096-sample packets until the voice ends; returns the packets fed. */
    private static int feed(WavVadDetector detector, short[] audio) {
        int packets = 0;
        // Only whole packets are fed: for 48000 samples, at most 11 packets (45056 samples) go in
        // and 2944 are dropped. Feeding also stops as soon as voiceEnded is set.
        for (int pos = 0; pos + 4096 <= audio.length && !detector.vadResult.voiceEnded; pos += 4096) {
            short[] packet = new short[4096];
            System.arraycopy(audio, pos, packet, 0, 4096);
            detector.detect(packet, packet.length);
            packets++;
        }
        return packets;
    }

    @Test
    public void speechIsFoundAfterSilenceAndEndsAfterTrailingSilence() {
        WavVadDetector detector = detector(16000);
        feed(detector, new short[4096 * 2]);
        assertFalse(detector.vadResult.speechFound);
        feed(detector, SpeechTestSupport.speech(0, 1, 1.0, 0, 0, 300));
        assertTrue(detector.vadResult.speechFound);
        // Once speech has been found, a 320-sample slice can be taken.
        assertNotNull(detector.extractSlice(320));
        assertFalse(detector.vadResult.voiceEnded);
        int packets = feed(detector, new short[16000 * 3]);
        assertTrue(detector.vadResult.voiceEnded);
        assertFalse(detector.vadResult.speechTimeOut);
        // about one second of trailing silence: four or five packets of 256 ms
        assertTrue("packets " + packets, packets >= 4 && packets <= 6);
    }

    @Test
    public void silenceTimesOutAfterTheBeginWait() {
        WavVadDetector detector = detector(16000);
        int packets = feed(detector, new short[16000 * 3]);
        assertTrue(detector.vadResult.speechTimeOut);
        assertTrue(detector.vadResult.voiceEnded);
        assertTrue("packets " + packets, packets >= 4 && packets <= 6);
    }

    @Test
    public void eightKilohertzAudioIsAnalysed() {
        // 12288 zero samples at 8 kHz are fed as all three packets, so the voice does not end
        // early.
        assertEquals(3, feed(detector(8000), new short[4096 * 3]));
    }
}
