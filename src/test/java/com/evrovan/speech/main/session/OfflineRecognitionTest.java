/*
 * Tests offline and hybrid recognition sessions. One test runs an engine in asrMode(100) with
 * external audio and checks that a licence refusal reaches the app's events. The rest drive
 * OfflineAsrSession and HybridAsrSession directly, with Outcomes as their listener. They check
 * text and semantics for speech and empty output for silence, errors for a missing config or
 * model, and how a hybrid session chooses between offline and online results and errors. They also
 * check that a session can be restarted and ends at its time limit.
 */
package com.evrovan.speech.main.session;

import android.content.Context;

import com.evrovan.speech.SpeechTestSupport;
import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.AsrProcessListener;
import com.evrovan.speech.main.AsrEngine;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.stubs.SpeechServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OfflineRecognitionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One slot label paired with one list of two names; every session here is built with this
     * pair.
     */
    private final List<String> labels = Collections.singletonList("<contactname>");
    private final List<String[]> names = Collections.singletonList(new String[]{"张三", "李四"});

    /** Records what a session hands to the engine. */
    static class Outcomes implements AsrProcessListener {
        final List<SpeechSemResult> results = new ArrayList<SpeechSemResult>();
        final List<SpeechError> errors = new ArrayList<SpeechError>();

        @Override public void onProcessAsrResult(SpeechSemResult result) { results.add(result); }
        /**
         * Partial results are ignored, so results holds final results only.
         */
        @Override public void onProcessAsrPartResult(SpeechSemResult result) { }
        @Override public void onProcessError(SpeechError error) { errors.add(error); }
    }

    @Test
    public void licenceServerRefusalReachesTheApp() throws Exception {
        SpeechTestSupport.writeOfflineFiles();
        SpeechServerStub server = SpeechServerStub.start();
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        // No audio is ever fed to this engine; the -100004 error comes from startListening alone.
        SogouAsrSemEngine engine = new SogouAsrSemEngine.Builder(context, events).asrMode(100)
                .setOfflineWords(labels, names).setAudioSourceType(SogouAsrSemEngine.AudioSourceType.EXTERNAL, 4096, null)
                .build();
        engine.startListening();
        assertTrue(events.await(10000));
        assertEquals(-100004, events.error.errorCode);
        engine.destroy();
        server.close();
    }

    /**
     * Feeds audio in 4096-sample chunks numbered from 1, with the last chunk's number negated to
     * mark the end, then stops the session. For example, 10000 samples give chunks 1 and 2 of 4096
     * and chunk -3 of 1808, because 8192 + 4096 >= 10000. Empty audio feeds no chunk and only
     * calls stop.
     */
    private static void speak(AsrEngine session, short[] audio) {
        int sn = 1;
        for (int pos = 0; pos < audio.length; pos += 4096, sn++) {
            short[] chunk = new short[Math.min(4096, audio.length - pos)];
            System.arraycopy(audio, pos, chunk, 0, chunk.length);
            session.handleVadData(pos + 4096 >= audio.length ? -sn : sn, chunk);
        }
        session.stop();
    }

    @Test
    public void behindTheCheckSpeechGivesResultWithSemanticsAndSilenceNone() throws Exception {
        SpeechTestSupport.writeOfflineFiles();
        Outcomes outcomes = new Outcomes();
        OfflineAsrSession session = new OfflineAsrSession(context, true, labels, names, outcomes, 1);
        // Audio is fed only after the session has been told that authentication succeeded.
        session.onAuthenticationSucceed();
        // six syllables: 打电话给张三
        speak(session, SpeechTestSupport.speech(0.2, 6, 0.2, 0.25, 0.3, 300));
        SpeechSemResult result = outcomes.results.get(0);
        assertEquals("打电话给张三", result.getContent().get(0));
        JSONObject semantics = new JSONObject(result.getSemanticResult());
        assertEquals("call", semantics.getString("intent"));
        assertEquals("张三", semantics.getJSONObject("slots").getString("<contactname>"));
        session.destroy();

        outcomes = new Outcomes();
        session = new OfflineAsrSession(context, false, labels, names, outcomes, 1);
        session.onAuthenticationSucceed();
        speak(session, new short[16000]);
        // Silence still produces a result, with empty text and empty semantics, rather than none.
        assertEquals("", outcomes.results.get(0).getContent().get(0));
        assertEquals("", outcomes.results.get(0).getSemanticResult());
        session.destroy();
    }

    @Test
    public void missingOfflineConfig() throws Exception {
        Outcomes outcomes = new Outcomes();
        try {
            // The constructor reports -205 to the listener and then throws; fail() catches the
            // case where it does not throw.
            new OfflineAsrSession(context, false, labels, names, outcomes, 1);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(-205, outcomes.errors.get(0).errorCode);
        }
        // the hybrid session falls back to online alone: its result goes out at once
        HybridAsrSession hybrid = new HybridAsrSession(context, outcomes, 0, 0, "", null, "", "", 0,
                "id", "key", 1500, "pkg", false, false, labels, names);
        // The same online result object is expected back unchanged, so the assertion compares by
        // equality with a singleton list.
        SpeechSemResult online = new SpeechSemResult(2, 1, "", Collections.singletonList("voice"), null);
        hybrid.onFinalResult(online);
        assertEquals(Collections.singletonList(online), outcomes.results);
    }

    @Test
    public void hybridArbitration() throws Exception {
        SpeechTestSupport.writeOfflineFiles();
        SpeechSemResult online = new SpeechSemResult(2, 1, "", Collections.singletonList("voice"), null);

        Outcomes outcomes = new Outcomes();
        HybridAsrSession hybrid = new HybridAsrSession(context, outcomes, 1, 0, "", null, "", "", 0,
                "id", "key", 1500, "pkg", false, true, labels, names);
        // Offline text containing a listed name, at confidence 1, is delivered at once, and the
        // online result that follows is dropped, so the result count stays at 1.
        hybrid.onTextConfidence("打电话给李四", 1f);
        assertEquals("打电话给李四", outcomes.results.get(0).getContent().get(0));
        hybrid.onFinalResult(online);
        assertEquals(1, outcomes.results.size());

        outcomes = new Outcomes();
        hybrid = new HybridAsrSession(context, outcomes, 1, 0, "", null, "", "", 0,
                "id", "key", 1500, "pkg", false, false, labels, names);
        // With the other flag false, offline text holds back nothing here, and only the online
        // result is delivered.
        hybrid.onTextConfidence("你好", 1f);
        assertTrue(outcomes.results.isEmpty());
        hybrid.onFinalResult(online);
        assertEquals(Collections.singletonList(online), outcomes.results);

        outcomes = new Outcomes();
        hybrid = new HybridAsrSession(context, outcomes, 1, 0, "", null, "", "", 0,
                "id", "key", 1500, "pkg", false, false, labels, names);
        // The offline error is not reported on its own; once the online side also fails, the
        // online error -102 is the one that reaches the listener.
        hybrid.onErrorOccurred(new SpeechError(-203, "offline"));
        assertTrue(outcomes.errors.isEmpty());
        hybrid.onFailure(new SpeechError(-102, "online"));
        assertEquals(-102, outcomes.errors.get(0).errorCode);
        assertTrue(outcomes.results.isEmpty());

        // a licence refusal, or a second report of one offline failure, leaves the online result
        for (boolean refused : new boolean[]{true, false}) {
            outcomes = new Outcomes();
            hybrid = new HybridAsrSession(context, outcomes, 1, 0, "", null, "", "", 0,
                    "id", "key", 1500, "pkg", false, false, labels, names);
            if (refused) {
                hybrid.onAuthenticationError(-100004, "refused");
            } else {
                hybrid.onErrorOccurred(new SpeechError(-206, "offline sem"));
                hybrid.onErrorOccurred(new SpeechError(-206, "offline sem"));
            }
            hybrid.onFinalResult(online);
            assertTrue(outcomes.errors.isEmpty());
            assertEquals(Collections.singletonList(online), outcomes.results);
        }
    }

    @Test
    public void behindTheCheckSessionsRepeatAndEndAtTheTimeLimit() throws Exception {
        SpeechTestSupport.writeOfflineFiles();
        Outcomes outcomes = new Outcomes();
        OfflineAsrSession session = new OfflineAsrSession(context, true, labels, names, outcomes, 1);
        session.onAuthenticationSucceed();
        speak(session, SpeechTestSupport.speech(0.2, 2, 0.2, 0.25, 0.3, 300));
        assertEquals("你好", outcomes.results.get(0).getContent().get(0));
        // A second onAuthenticationSucceed starts another recognition on the same session object;
        // its audio is never ended with a negative number, only by stop().
        session.onAuthenticationSucceed();
        // 31 s in chunks of 8000 samples: the 30 s limit falls with a part-block left over
        for (int sn = 1; sn <= 62; sn++) {
            session.handleVadData(sn, new short[8000]);
        }
        session.stop();
        // One result from each of the two recognitions, and no error from reaching the limit.
        assertEquals(2, outcomes.results.size());
        assertTrue(outcomes.errors.isEmpty());
        session.destroy();
    }

    @Test
    public void missingSavedModelOrEmptyNameSet() throws Exception {
        SpeechTestSupport.writeOfflineFiles();
        Outcomes outcomes = new Outcomes();
        // An empty name set is accepted without any error.
        new OfflineAsrSession(context, true, labels, Collections.singletonList(new String[0]), outcomes, 1).destroy();
        assertTrue(outcomes.errors.isEmpty());
        // The delete must succeed, so model.bin was in the files directory after the first
        // session; without it, the next session reports -205 but is still constructed.
        assertTrue(new File(context.getFilesDir(), "model.bin").delete());
        new OfflineAsrSession(context, false, labels, names, outcomes, 1).destroy();
        assertEquals(-205, outcomes.errors.get(0).errorCode);
    }
}
