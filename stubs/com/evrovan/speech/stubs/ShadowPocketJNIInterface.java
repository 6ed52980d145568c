package com.evrovan.speech.stubs;

import com.evrovan.speech.pocketapi.PocketJNIInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native offline decoder (libpocket), a plain one with no acoustic decoding.
 * The model file lists fixed sentences, one a line; the decoder config is the grammar file, one
 * "intent=pattern" a line, where a pattern's &lt;label&gt; takes any name registered for that
 * label. saveModel writes every sentence the model and grammar give; initDecoder reads them back.
 * The result is the sentence whose character count is nearest the number of voiced stretches in
 * the audio fed, as "^text" in the result buffer; silence gives an empty result.
 */
@Implements(value = PocketJNIInterface.class, isInAndroidSdk = false)
public class ShadowPocketJNIInterface {
    private static List<String> modelSentences = new ArrayList<String>();
    private static List<String> patterns = new ArrayList<String>();
    private static Map<String, String[]> nameSets = new HashMap<String, String[]>();
    private static List<String> decoderSentences = new ArrayList<String>();
    private static short[] audio = new short[0];
    private static int audioLength;

    @Resetter
    public static void reset() {
        modelSentences = new ArrayList<String>();
        patterns = new ArrayList<String>();
        nameSets = new HashMap<String, String[]>();
        decoderSentences = new ArrayList<String>();
        audioLength = 0;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int pocketJNILoadModel(FileDescriptor netfd, long netOffset, FileDescriptor syntabfd) {
        try {
            modelSentences = lines(new FileInputStream(netfd));
            patterns = new ArrayList<String>();
            if (syntabfd != null) {
                for (String line : lines(new FileInputStream(syntabfd))) {
                    patterns.add(line.substring(line.indexOf('=') + 1));
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return modelSentences.isEmpty() && patterns.isEmpty() ? -1 : 0;
    }

    @Implementation
    protected static int pocketJNISetVar(String name, String[] value) {
        nameSets.put(name, value);
        return 0;
    }

    @Implementation
    protected static int pocketJNISaveModel(FileDescriptor fd) {
        List<String> sentences = new ArrayList<String>(modelSentences);
        for (String pattern : patterns) {
            expand(pattern, sentences);
        }
        try {
            FileOutputStream os = new FileOutputStream(fd);
            os.write(String.join("\n", sentences).getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    @Implementation
    protected static void pocketJNIDestroyModel() {
        modelSentences = new ArrayList<String>();
        patterns = new ArrayList<String>();
    }

    @Implementation
    protected static int pocketJNIDecoderInit(FileDescriptor fd, long wordTableLength) {
        try {
            decoderSentences = lines(new FileInputStream(fd));
        } catch (IOException e) {
            return -1;
        }
        return decoderSentences.isEmpty() ? -1 : 0;
    }

    @Implementation
    protected static void pocketJNIDecoderDestroy() {
        decoderSentences = new ArrayList<String>();
    }

    @Implementation
    protected static int pocketJNIStartDecode() {
        audioLength = 0;
        return 0;
    }

    @Implementation
    protected static int pocketJNISetData(short[] data, int sizeOfData, boolean last) {
        if (audioLength + sizeOfData > audio.length) {
            audio = Arrays.copyOf(audio, (audioLength + sizeOfData) * 2);
        }
        System.arraycopy(data, 0, audio, audioLength, sizeOfData);
        audioLength += sizeOfData;
        return 0;
    }

    @Implementation
    protected static int pocketJNIGetResult(byte[] result, int[] entryLength, float[] confi) {
        Arrays.fill(result, (byte) 0);
        List<AudioMeasure.Segment> segments = AudioMeasure.segments(Arrays.copyOf(audio, audioLength));
        String best = "";
        int bestDistance = Integer.MAX_VALUE;
        for (String sentence : segments.isEmpty() ? new ArrayList<String>() : decoderSentences) {
            int distance = Math.abs(sentence.replace(" ", "").length() - segments.size());
            if (distance < bestDistance) {
                best = sentence;
                bestDistance = distance;
            }
        }
        confi[0] = best.isEmpty() ? 0f : 1f / (1 + bestDistance);
        if (!best.isEmpty()) {
            AudioMeasure.Segment last = segments.get(segments.size() - 1);
            entryLength[0] = segments.get(0).startFrame;
            entryLength[1] = last.startFrame + last.frames;
            byte[] text = ("^" + best).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(text, 0, result, 0, Math.min(text.length, result.length));
        }
        return 0;
    }

    @Implementation
    protected static void pocketJNISetMaxTimeInMilliSec(int ms) {
    }

    @Implementation
    protected static void pocketJNISetVadEnabled(boolean enable) {
    }

    /** Adds every sentence the pattern gives with the registered names; none if a slot has none. */
    private static void expand(String pattern, List<String> out) {
        int open = pattern.indexOf('<');
        int close = pattern.indexOf('>', open);
        if (open < 0 || close < 0) {
            out.add(pattern);
            return;
        }
        String[] names = nameSets.get(pattern.substring(open, close + 1));
        for (String name : names == null ? new String[0] : names) {
            expand(pattern.substring(0, open) + name + pattern.substring(close + 1), out);
        }
    }

    static List<String> lines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }
}
