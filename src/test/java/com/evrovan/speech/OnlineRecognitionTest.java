/*
 * Drives SogouAsrSemEngine in online mode (asrMode 2) against a SpeechServerStub that the Server
 * rule starts fresh for each test. Audio reaches the engine three ways: from a PCM file, fed in
 * chunks, or through Robolectric's shadowed AudioRecord. Events records the callbacks and waits by
 * idling the main looper. The tests check the final three-word result and the order of the
 * callbacks. They also cover the error codes for silence, an HTTP 500, an unreachable server and
 * an empty appid, and that cancel or destroy ends a session with no result. The last test checks
 * that AudioRecorder can start again once its source has ended.
 */
package com.evrovan.speech;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.evrovan.speech.b.callback.AudioRecordListener;
import com.evrovan.speech.b.recorder.AudioRecorder;
import com.evrovan.speech.b.source.device.AudioFileSource;
import com.evrovan.speech.b.source.device.ExternalAudioSource;
import com.evrovan.speech.main.SogouAsrSemEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.evrovan.speech.utils.ErrorFileConfig;

import org.robolectric.shadows.ShadowAudioRecord;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric provides the Android context, external storage and shadows used here.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRecognitionTest {
    @Rule
    public final SpeechTestSupport.Server server = new SpeechTestSupport.Server();
    private final Context context = RuntimeEnvironment.getApplication();


    /**
     * Three 0.4 s bursts of 300 Hz with 0.3 s gaps, 0.5 s of lead silence and 1.5 s of tail: 3.8
     * s, or 60800 samples.
     */
    private static short[] threeWords() {
        return SpeechTestSupport.speech(0.5, 3, 0.4, 0.3, 1.5, 300);
    }

    private static void assertThreeWords(SpeechTestSupport.Events events) {
        // The error goes into the message, so a failed run shows which error came back.
        assertNull(String.valueOf(events.error), events.error);
        String text = events.result.getContent().get(0);
        // The text the server returns must split on spaces into three words, one per burst.
        assertEquals(text, 3, text.split(" ").length);
        // The text must begin with voice[0.4.
        assertTrue(text, text.startsWith("voice[0.4"));
    }

    /**
     * Checks that ready and volume callbacks arrive, that end of speech comes before the result,
     * and that at least one partial result came first.
     */
    @Test
    public void fileGivesPartialAndFinalResults() throws Exception {
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        SogouAsrSemEngine engine = SpeechTestSupport.fileEngine(events, threeWords()).build();
        engine.startListening();
        assertTrue(events.await(20000));
        assertThreeWords(events);
        assertTrue(events.calls.contains("ready"));
        assertTrue(events.calls.contains("volume"));
        assertTrue(events.calls.indexOf("end") < events.calls.indexOf("result"));
        assertTrue(events.partials.size() > 0);
        engine.destroy();
    }

    /**
     * Audio is pushed with feedExAudio into an external source whose chunk size is 4096 samples.
     */
    @Test
    public void fedAudioGivesFinalResult() throws Exception {
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        SogouAsrSemEngine engine = new SogouAsrSemEngine.Builder(context, events).asrMode(2)
                .setAudioSourceType(SogouAsrSemEngine.AudioSourceType.EXTERNAL, 4096, null).build();
        engine.startListening();
        // 0.5 + 1.2 + 0.6 + 0.3 = 2.6 s, or 41600 samples: ten full chunks of 4096 and a last one
        // of 640.
        short[] audio = SpeechTestSupport.speech(0.5, 3, 0.4, 0.3, 0.3, 300);
        for (int pos = 0; pos < audio.length; pos += 4096) {
            short[] chunk = new short[Math.min(4096, audio.length - pos)];
            System.arraycopy(audio, pos, chunk, 0, chunk.length);
            engine.feedExAudio(chunk);
            // Idling between chunks lets the engine's main-looper callbacks run while audio is
            // still arriving.
            events.idleFor(100);
        }
        // stopListening after the last chunk ends the input, so the result can come without
        // waiting on more audio.
        engine.stopListening();
        assertTrue(events.await(20000));
        assertThreeWords(events);
        engine.destroy();
    }

    @Test
    public void microphoneGivesFinalResult() throws Exception {
        final short[] audio = threeWords();
        // The source fills every read with the audio and then zeros, so the engine sees continuous
        // input after the speech ends.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // size / 16 ms paces reads at 16 samples per millisecond, the 16 kHz rate; a
                    // 1024-sample read takes 64 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupt, as when capture is stopped, ends the read with no samples.
                    return 0;
                }
                for (int i = 0; i < size; i++, pos++) {
                    data[offset + i] = pos < audio.length ? audio[pos] : 0;
                }
                return size;
            }
        });
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        // With no audio source type set, the engine reads from the shadowed AudioRecord.
        SogouAsrSemEngine engine = new SogouAsrSemEngine.Builder(context, events).asrMode(2).build();
        engine.startListening();
        assertTrue(events.await(20000));
        assertThreeWords(events);
        engine.destroy();
    }

    @Test
    public void silenceEndsInNoSpeechError() throws Exception {
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        // 48000 zero samples are 3 s of silence.
        SogouAsrSemEngine engine = SpeechTestSupport.fileEngine(events, new short[16000 * 3]).isAutoStop(true, 1, 1).build();
        engine.startListening();
        assertTrue(events.await(20000));
        // Silence must end in error -106 with no result.
        assertEquals(-106, events.error.errorCode);
        assertNull(events.result);
        engine.destroy();
    }

    @Test
    public void cancelOrDestroyEndsWithoutResult() throws Exception {
        // Runs once with cancelListening and once with destroy, each on a fresh engine.
        for (boolean cancel : new boolean[]{true, false}) {
            SpeechTestSupport.Events events = new SpeechTestSupport.Events();
            SogouAsrSemEngine engine = SpeechTestSupport.fileEngine(events, threeWords()).build();
            engine.startListening();
            // Waiting for the first partial makes sure recognition is under way before it is
            // stopped.
            while (events.partials.isEmpty()) {
                events.idleFor(50);
            }
            if (cancel) {
                engine.cancelListening();
            } else {
                engine.destroy();
            }
            // After stopping, neither a result nor an error may arrive within 5 s.
            assertFalse(events.await(5000));
            assertFalse(engine.isAsrEngineWorking());
            // onAudioRecordReleased must still be reported when the session is stopped early.
            assertTrue(events.calls.contains("released"));
            // In the destroy pass this is a second destroy, so destroy must tolerate an engine
            // that is already destroyed.
            engine.destroy();
        }
    }

    @Test
    public void serverHttpErrorIsReportedAfterRetries() throws Exception {
        // Every request to the server now gets HTTP 500.
        server.stub.answerWithStatus(500);
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        SogouAsrSemEngine engine = SpeechTestSupport.fileEngine(events, threeWords()).build();
        engine.startListening();
        assertTrue(events.await(20000));
        // The 500s must end in error -102.
        assertEquals(-102, events.error.errorCode);
        engine.destroy();
    }

    @Test
    public void missingServerIsReportedAndLogged() throws Exception {
        // Closing the server before listening makes every connection fail. The rule's after()
        // closes it again and ignores an IOException.
        server.stub.close();
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        SogouAsrSemEngine engine = SpeechTestSupport.fileEngine(events, threeWords()).build();
        engine.startListening();
        assertTrue(events.await(20000));
        assertEquals(-113, events.error.errorCode);
        // The failure must also be appended to the file ErrorFileConfig.errorLogPath names, so
        // that path is set by the time the error arrives.
        String log = new String(Files.readAllBytes(Paths.get(ErrorFileConfig.errorLogPath)), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("errorCode=-113"));
        engine.destroy();
    }

    @Test
    public void emptyAppIdIsRefused() throws Exception {
        // Sets the appid meta-data to an empty string in Robolectric's package info;
        // LicenseUtil.getAppInfo treats empty as missing.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("com.evrovan.speech.appid", "");
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        SogouAsrSemEngine engine = SpeechTestSupport.fileEngine(events, threeWords()).build();
        engine.startListening();
        assertTrue(events.await(5000));
        // The empty appid must be refused with -122 within 5 s, before any audio is sent.
        assertEquals(-122, events.error.errorCode);
        engine.destroy();
    }

    /** Records what an AudioRecorder reports: chunk sizes with their sign, errors and the end. */
    private static List<String> listen(AudioRecorder recorder) {
        // Callbacks come from the recorder's thread while the test thread reads, so a
        // copy-on-write list is used.
        final List<String> seen = new CopyOnWriteArrayList<String>();
        recorder.addListener(new AudioRecordListener() {
            @Override public void onAudioBegin() { }
            @Override public void onAudioPause() { }
            @Override public void onAudioResume() { }
            @Override public void onAudioEnd() { seen.add("end"); }
            // A minus sign marks a packet with a negative sn, so the last packet of a source shows
            // as -N, or -0 when it is empty.
            @Override public void onAudioDataReceived(int sn, short[] data) { seen.add((sn < 0 ? "-" : "") + data.length); }
            @Override public void onAudioError(int err, String msg) { seen.add("error " + err); }
        });
        return seen;
    }

    private static void awaitEnds(List<String> seen, int ends) throws InterruptedException {
        // Polls with no timeout of its own; the test's 20 s timeout bounds it.
        while (seen.stream().filter("end"::equals).count() < ends) {
            Thread.sleep(10);
        }
    }

    @Test(timeout = 20000)
    public void recorderEndsWithItsSourceAndStartsAgain() throws Exception {
        // 8192 zero samples, or 16384 bytes, written in native byte order.
        File file = SpeechTestSupport.writePcm(Environment.getExternalStorageDirectory(), "short.pcm", new short[8192]);
        AudioRecorder fileRecorder = new AudioRecorder(new AudioFileSource(file.getPath(), 16000, 2));
        List<String> fileSeen = listen(fileRecorder);
        assertTrue(fileRecorder.start());
        awaitEnds(fileSeen, 1);
        // A second start after the source has ended must succeed and run to a second end.
        assertTrue(fileRecorder.start());
        awaitEnds(fileSeen, 2);
        // A refused start shows up as error -123, as in the fed case below, so it must not appear
        // here.
        assertFalse(fileSeen.toString(), fileSeen.contains("error -123"));

        ExternalAudioSource source = new ExternalAudioSource(4096);
        AudioRecorder fedRecorder = new AudioRecorder(source);
        List<String> fedSeen = listen(fedRecorder);
        assertTrue(fedRecorder.start());
        // One full chunk, which the recorder reports as 4096.
        source.enqueue(new short[4096]);
        Thread.sleep(200);
        // The capture thread is still blocked waiting for the next chunk, so the recorder has not
        // released its source.
        fedRecorder.stop();
        // the capture thread still waits on the empty queue, holding the source
        assertFalse(fedRecorder.start());
        // Enqueuing null with true ends the source and wakes the waiting capture thread.
        source.enqueue(null, true);
        awaitEnds(fedSeen, 1);
        // The expected order is the chunk, the -123 from the refused start, an empty last packet
        // with negative sn, then end.
        assertEquals("[4096, error -123, -0, end]", fedSeen.toString());

        // With the thread's interrupt flag set, read on an empty queue returns 0 instead of
        // blocking.
        Thread.currentThread().interrupt();
        assertEquals(0, new ExternalAudioSource(4096).read(new short[4096], 0, 4096));
    }
}
