/*
 * Tests wake-up and echo cancellation end to end. Each test builds an engine over in-memory audio
 * with fileEngine, starts listening, waits on the recorded Events, checks the outcome and destroys
 * the engine. The first test checks that the wake word is reported before any result, and that
 * silence never wakes the engine. The second checks that a missing wake-up model is reported when
 * the engine is built. The third feeds interleaved stereo whose mic channel carries echo, and
 * checks that speech still comes through while the echo alone ends in an error.
 */
package com.evrovan.speech;

import android.os.Environment;

import com.evrovan.speech.main.SogouAsrSemEngine;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WakeUpAndEchoTest {
    @Rule
    public final SpeechTestSupport.Server server = new SpeechTestSupport.Server();

    /**
     * Adds needSemantics(1) to the shared file-source builder, so results carry the semantic JSON
     * that is read back as "awakeword".
     */
    private SogouAsrSemEngine.Builder fileEngine(SpeechTestSupport.Events events, short[] audio) throws Exception {
        return SpeechTestSupport.fileEngine(events, audio).needSemantics(1);
    }

    /**
     * Must run before build: without these two files, build alone reports -121, as
     * missingWakeUpModelIsReported shows.
     */
    private static void writeWakeUpModel() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "sogou/speech/wakeup");
        SpeechTestSupport.write(new File(dir, "wakeup_net.bin"), "800 300\n");
        SpeechTestSupport.write(new File(dir, "wakeup.cfg"), "小薇小薇\n");
    }

    @Test
    public void wakeUpWordOpensRecognition() throws Exception {
        writeWakeUpModel();
        short[] word = SpeechTestSupport.speech(1.0, 1, 0.5, 0, 0.3, 800);
        short[] speech = SpeechTestSupport.speech(0, 3, 0.4, 0.3, 1.5, 300);
        // The word clip is copied first and the speech clip right after it, so the wake word comes
        // before the speech.
        short[] audio = new short[word.length + speech.length];
        System.arraycopy(word, 0, audio, 0, word.length);
        System.arraycopy(speech, 0, audio, word.length, speech.length);
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        SogouAsrSemEngine engine = fileEngine(events, audio).needWakeUp(true).build();
        engine.startListening();
        assertTrue(events.await(20000));
        assertNull(events.error);
        // The wake-up callback has to be recorded before the result callback.
        assertTrue(events.calls.indexOf("wakeup 小薇小薇") < events.calls.indexOf("result"));
        String text = events.result.getContent().get(0);
        assertEquals(text, 4, text.split(" ").length);
        assertTrue(text, text.startsWith("voice[0.5"));
        assertEquals("小薇小薇", new JSONObject(events.result.getSemanticResult()).getString("awakeword"));
        engine.destroy();

        // silence alone never wakes it, so nothing is recognised
        events = new SpeechTestSupport.Events();
        // 32000 zero samples with wake-up on, so nothing should ever be recognised.
        engine = fileEngine(events, new short[16000 * 2]).needWakeUp(true).build();
        engine.startListening();
        // Polls in 50 ms steps until the engine has released itself, so the await that follows
        // times out because nothing finished, not because the engine was still running.
        while (!events.calls.contains("released")) {
            events.idleFor(50);
        }
        assertFalse(events.await(2000));
        assertFalse(events.calls.toString(), events.calls.toString().contains("wakeup"));
        engine.destroy();
    }

    @Test
    public void missingWakeUpModelIsReported() throws Exception {
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        fileEngine(events, new short[16000]).needWakeUp(true).build();
        // The error arrives during build(); startListening is never called.
        assertEquals(-121, events.error.errorCode);
    }

    /** Interleaved stereo, mic left: the voice plus the reference's echo; reference: noise. */
    private static short[] stereoWithEcho(short[] voice) {
        // Fixed seed 1, so the reference noise and its echo are the same on every run.
        Random random = new Random(1);
        short[] ref = new short[voice.length];
        short[] stereo = new short[voice.length * 2];
        for (int i = 0; i < voice.length; i++) {
            ref[i] = (short) (random.nextInt(4001) - 2000);
            // The echo is the reference delayed by 8 samples at half amplitude, and the first 8
            // samples carry none; for example ref[0] = 1000 adds 500 to mic sample 8.
            int echo = i >= 8 ? ref[i - 8] / 2 : 0;
            stereo[2 * i] = (short) (voice[i] + echo);
            stereo[2 * i + 1] = ref[i];
        }
        return stereo;
    }

    @Test
    public void echoIsCancelledFromStereoInput() throws Exception {
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        SogouAsrSemEngine engine = fileEngine(events,
                stereoWithEcho(SpeechTestSupport.speech(0.5, 3, 0.3, 0.25, 1.5, 300))).needAEC(true, true).build();
        engine.startListening();
        assertTrue(events.await(30000));
        assertNull(String.valueOf(events.error), events.error);
        String text = events.result.getContent().get(0);
        assertEquals(text, 3, text.split(" ").length);
        engine.destroy();

        // the echo alone is no voice
        events = new SpeechTestSupport.Events();
        // Only echo and no voice, with auto stop set, so the session should end with error -106
        // rather than a result.
        engine = fileEngine(events, stereoWithEcho(new short[16000 * 2])).needAEC(true, true)
                .isAutoStop(true, 1, 1).build();
        engine.startListening();
        assertTrue(events.await(20000));
        assertEquals(-106, events.error.errorCode);
        engine.destroy();
    }
}
