package com.evrovan.speech.stubs;

import com.evrovan.speech.wakeup.WakeUp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native keyword spotter (libwakeup), a plain one. The net file holds one line a
 * keyword, "pitchHz minMs", in the order of the config file's keywords: a keyword is heard when
 * 20 ms frames loud enough and within 10% of its pitch last at least minMs. The sensitivity level
 * lowers the loudness needed. The answer is "res-k1-k2-k3-score" (keyword index, speaker, first
 * frame, last frame, score); silence never wakes it.
 */
@Implements(value = WakeUp.class, isInAndroidSdk = false)
public class ShadowWakeUp {
    private static List<int[]> net = new ArrayList<int[]>();
    private static final Map<Long, int[]> runs = new HashMap<Long, int[]>();
    private static final Map<Long, Integer> levels = new HashMap<Long, Integer>();
    private static final Map<Long, Integer> frames = new HashMap<Long, Integer>();
    private static long nextHandle = 1;

    @Resetter
    public static void reset() {
        net = new ArrayList<int[]>();
        runs.clear();
        levels.clear();
        frames.clear();
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int wakeup_set_data_path(String dirname) {
        return new File(dirname).isDirectory() ? 0 : -1;
    }

    @Implementation
    protected static int wakeup_set_model_path(String filename) {
        return new File(filename).isFile() ? 0 : -1;
    }

    @Implementation
    protected static int wakeup_build_net(String filename) {
        try {
            net = new ArrayList<int[]>();
            for (String line : ShadowPocketJNIInterface.lines(new FileInputStream(filename))) {
                String[] fields = line.split("\\s+");
                net.add(new int[]{Integer.parseInt(fields[0]), Integer.parseInt(fields[1])});
            }
            return net.isEmpty() ? -1 : (int) new File(filename).length();
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Implementation
    protected static long wakeup_init(String cfgPath) {
        if (net.isEmpty() || !new File(cfgPath).isFile()) {
            return 0;
        }
        long handle = nextHandle++;
        runs.put(handle, new int[net.size()]);
        levels.put(handle, 1);
        frames.put(handle, 0);
        return handle;
    }

    @Implementation
    protected static int wakeup_set_sensitivity(long handle, int sign) {
        levels.put(handle, Math.max(1, sign));
        return 0;
    }

    @Implementation
    protected static String wakeup_process(long handle, int cmd, short[] buf, int n, int[] flag) {
        int[] run = runs.get(handle);
        if (run == null) {
            return "";
        }
        if (cmd == 0) {
            java.util.Arrays.fill(run, 0);
        }
        int frame = frames.get(handle);
        double loudness = 2 * AudioMeasure.VOICE_RMS / levels.get(handle);
        for (int pos = 0; pos + AudioMeasure.FRAME <= n; pos += AudioMeasure.FRAME, frame++) {
            double rms = AudioMeasure.rms(buf, pos, AudioMeasure.FRAME);
            int pitch = AudioMeasure.pitchHz(buf, pos, AudioMeasure.FRAME);
            for (int k = 0; k < net.size(); k++) {
                int[] keyword = net.get(k);
                run[k] = rms > loudness && Math.abs(pitch - keyword[0]) <= keyword[0] / 10 ? run[k] + 1 : 0;
                if (run[k] * 20 >= keyword[1]) {
                    frames.put(handle, frame + 1);
                    String score = String.format(java.util.Locale.US, "%.3f", rms / loudness);
                    run[k] = 0;
                    return k + "-0-" + (frame - keyword[1] / 20 + 1) + "-" + frame + "-" + score;
                }
            }
        }
        frames.put(handle, frame);
        return "";
    }

    @Implementation
    protected static void wakeup_release(long handle) {
        runs.remove(handle);
        levels.remove(handle);
        frames.remove(handle);
    }
}
