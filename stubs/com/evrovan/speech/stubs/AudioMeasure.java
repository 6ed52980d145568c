package com.evrovan.speech.stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the stand-ins: finds the voiced stretches of 16 kHz audio by the level of its 20 ms
 * frames. Gaps under 200 ms are bridged and stretches under 60 ms dropped.
 */
public class AudioMeasure {
    public static final int FRAME = 320;
    public static final double VOICE_RMS = 500;

    /** A voiced stretch: first frame, frame count and its zero-crossing pitch in Hz. */
    public static class Segment {
        public final int startFrame;
        public final int frames;
        public final int pitchHz;

        Segment(int startFrame, int frames, int pitchHz) {
            this.startFrame = startFrame;
            this.frames = frames;
            this.pitchHz = pitchHz;
        }

        public double seconds() {
            return frames * FRAME / 16000.0;
        }
    }

    public static double rms(short[] pcm, int from, int count) {
        double sum = 0;
        for (int i = from; i < from + count; i++) {
            sum += (double) pcm[i] * pcm[i];
        }
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }

    /** Zero crossings over count samples, as a frequency in Hz at 16 kHz. */
    public static int pitchHz(short[] pcm, int from, int count) {
        int crossings = 0;
        for (int i = from + 1; i < from + count; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
                crossings++;
            }
        }
        return count < 2 ? 0 : (int) Math.round(crossings * 16000.0 / (2.0 * count));
    }

    public static List<Segment> segments(short[] pcm) {
        List<Segment> result = new ArrayList<Segment>();
        int frames = pcm.length / FRAME;
        int start = -1;
        int lastVoiced = -1;
        for (int f = 0; f <= frames; f++) {
            boolean voiced = f < frames && rms(pcm, f * FRAME, FRAME) > VOICE_RMS;
            if (voiced) {
                if (start < 0) {
                    start = f;
                }
                lastVoiced = f;
            } else if (start >= 0 && (f == frames || f - lastVoiced > 10)) {
                int count = lastVoiced - start + 1;
                if (count >= 3) {
                    result.add(new Segment(start, count, pitchHz(pcm, start * FRAME, count * FRAME)));
                }
                start = -1;
            }
        }
        return result;
    }
}
