package com.evrovan.speech.stubs;

import com.evrovan.speech.utils.InitJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native echo canceller (libFrequencyDomain): a small NLMS adaptive filter that
 * takes the reference channel's echo out of the mic channel, adapting only while the mic holds no
 * more than echo (Geigel double-talk check). From the level of what remains it sets the voice
 * flag, and the voice-ended flag after one second of quiet following voice. With echo off
 * (setPara(1, 0)) the mic channel passes through.
 */
@Implements(value = InitJni.class, isInAndroidSdk = false)
public class ShadowInitJni {
    private static final int TAPS = 32;
    private static final int HANGOVER = 480;
    private static double[] weights = new double[TAPS];
    private static double[] history = new double[TAPS];
    private static boolean echoOn = true;
    private static boolean voice;
    private static int quiet;
    private static int doubleTalk;

    @Resetter
    public static void reset() {
        weights = new double[TAPS];
        history = new double[TAPS];
        echoOn = true;
        voice = false;
        quiet = 0;
        doubleTalk = 0;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int initAec() {
        reset();
        return 0;
    }

    @Implementation
    protected static int resetAec() {
        voice = false;
        quiet = 0;
        return 0;
    }

    @Implementation
    protected static int setPara(int para, int value) {
        if (para == 1) {
            echoOn = value != 0;
        }
        return 0;
    }

    @Implementation
    protected static int aecProcess(int nearMic, short[] nearEnd, int nearLength, short[] farEnd, int farLength,
                                    short[] refOut, short[] micOut, int[] nearParam, int[] farParam,
                                    int[] intParam, int[] resParam) {
        for (int i = 0; i < nearLength; i++) {
            System.arraycopy(history, 0, history, 1, TAPS - 1);
            history[0] = i < farLength ? farEnd[i] : 0;
            double out = nearEnd[i];
            if (echoOn) {
                double estimate = 0;
                double power = 1;
                double peak = 0;
                for (int k = 0; k < TAPS; k++) {
                    estimate += weights[k] * history[k];
                    power += history[k] * history[k];
                    peak = Math.max(peak, Math.abs(history[k]));
                }
                out = nearEnd[i] - estimate;
                doubleTalk = Math.abs(nearEnd[i]) > 0.6 * peak ? HANGOVER : Math.max(0, doubleTalk - 1);
                if (doubleTalk == 0) {
                    for (int k = 0; k < TAPS; k++) {
                        weights[k] += 0.5 * out * history[k] / power;
                    }
                }
            }
            refOut[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(out)));
            micOut[i] = refOut[i];
        }
        double level = AudioMeasure.rms(refOut, 0, nearLength);
        if (level > AudioMeasure.VOICE_RMS) {
            voice = true;
            quiet = 0;
        } else if (voice) {
            quiet += nearLength;
        }
        nearParam[0] = nearLength;
        farParam[0] = voice ? 1 : 0;
        intParam[0] = (int) level;
        resParam[0] = voice && quiet >= 16000 ? 1 : 0;
        return 0;
    }
}
