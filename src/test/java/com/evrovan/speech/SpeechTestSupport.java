/*
 * Test helpers shared by the recognition tests. speech builds synthetic tone bursts, writePcm and
 * fileEngine turn them into a file-fed engine builder, and writeOfflineFiles lays out the offline
 * model files on external storage. Server is a JUnit rule that gives each test its own
 * SpeechServerStub, started before the test and closed after it. Events is a SpeechUserListener
 * that records each callback. Its await and idleFor run the Robolectric main looper on the test
 * thread, so posted callbacks are delivered while the test waits.
 */
package com.evrovan.speech;

import android.os.Looper;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.SpeechUserListener;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.stubs.SpeechServerStub;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Audio the tests synthesise, and a listener that records what the engine reports. */
public class SpeechTestSupport {

    /** Silence, then bursts of a tone at hz separated by gaps, then silence; 16 kHz mono. */
    public static short[] speech(double leadSec, int bursts, double burstSec, double gapSec, double tailSec, int hz) {
        // Output is always 16 kHz mono.
        int rate = 16000;
        // Each term is in seconds. For speech(0.5, 3, 0.4, 0.3, 1.5, 300) this gives 16000 × 3.8 =
        // 60800 samples.
        int total = (int) (rate * (leadSec + bursts * burstSec + (bursts - 1) * gapSec + tailSec));
        short[] pcm = new short[total];
        // Bursts start after the lead silence; in that example at samples 8000, 19200 and 30400.
        int pos = (int) (rate * leadSec);
        for (int b = 0; b < bursts; b++) {
            int len = (int) (rate * burstSec);
            for (int i = 0; i < len; i++) {
                // Amplitude 6000 of the 16-bit range. Every burst starts again at phase 0 because
                // i restarts, and everything outside the bursts stays 0.
                pcm[pos + i] = (short) (6000 * Math.sin(2 * Math.PI * hz * i / rate));
            }
            // Each step moves past one burst and one gap; the example advances 6400 + 4800 = 11200
            // samples.
            pos += len + (int) (rate * gapSec);
        }
        return pcm;
    }

    /** An online engine on a 16 kHz mono PCM file holding audio. */
    public static SogouAsrSemEngine.Builder fileEngine(SpeechUserListener listener, short[] audio) throws IOException {
        // Every call overwrites the same input.pcm file.
        File file = writePcm(android.os.Environment.getExternalStorageDirectory(), "input.pcm", audio);
        // Returns the builder, not an engine, so a test can add options such as isAutoStop before
        // build.
        return new SogouAsrSemEngine.Builder(RuntimeEnvironment.getApplication(), listener).asrMode(2)
                .setAudioSourceType(SogouAsrSemEngine.AudioSourceType.FILE, 0, file.getPath());
    }

    public static byte[] toBytes(short[] pcm) {
        // Samples are stored in the platform's native byte order.
        ByteBuffer buffer = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.nativeOrder());
        buffer.asShortBuffer().put(pcm);
        return buffer.array();
    }

    public static File writePcm(File dir, String name, short[] pcm) throws IOException {
        // An existing file with the same name is replaced.
        File file = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(toBytes(pcm));
        }
        return file;
    }

    /**
     * The offline config, model and grammar on external storage: the model holds "你好", the
     * grammar "call=打电话给<contactname>".
     */
    public static void writeOfflineFiles() throws IOException {
        // The config names the model and grammar by paths relative to this root, where the next
        // two writes put them.
        File root = android.os.Environment.getExternalStorageDirectory();
        write(new File(root, "sogou/speech/offline/config/sogou_speech_config.properties"),
                "offline_pocket_model=sogou/speech/offline/pocket.mdl\noffline_asr_pattern=sogou/speech/offline/asr.gram\n");
        write(new File(root, "sogou/speech/offline/pocket.mdl"), "你好\n");
        write(new File(root, "sogou/speech/offline/asr.gram"), "call=打电话给<contactname>\n");
    }

    public static void write(File file, String text) throws IOException {
        // Parent directories are created so the nested offline paths can be written into fresh
        // storage.
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(text.getBytes("UTF-8"));
        }
    }

    /** The server stand-in for one test. */
    public static class Server extends ExternalResource {
        /**
         * Replaced by a fresh start before each test; tests may reconfigure it or close it early.
         */
        public SpeechServerStub stub;

        @Override
        protected void before() throws Throwable {
            stub = SpeechServerStub.start();
        }

        @Override
        protected void after() {
            try {
                // Also runs when the test closed the server itself; an IOException from closing is
                // ignored.
                stub.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Records every callback; waits by idling the main looper, where the engine reports. */
    public static class Events implements SpeechUserListener {
        /**
         * Every callback in arrival order, including ones after the first error; tests look
         * entries up with contains and indexOf.
         */
        public final List<String> calls = new CopyOnWriteArrayList<String>();
        public final List<SpeechSemResult> partials = new CopyOnWriteArrayList<SpeechSemResult>();
        /**
         * Holds the last final result; await stops once this or error is set.
         */
        public volatile SpeechSemResult result;
        public volatile SpeechError error;
        /**
         * Returned from onWakeUpSuccess, so a test can refuse a wake-up by setting it false.
         */
        public volatile boolean acceptWakeUp = true;

        /**
         * Returns true as soon as a result or an error is present, and false when millis runs out
         * with neither.
         */
        public boolean await(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            // Checked before each idle, so a result that is already present returns at once
            // without idling.
            while (result == null && error == null && System.currentTimeMillis() < end) {
                // Running the main looper here delivers the callbacks that the engine posts there.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return result != null || error != null;
        }

        /**
         * Keeps callbacks flowing for a fixed time while the test is doing something other than
         * waiting for an outcome.
         */
        public void idleFor(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        @Override public void onReadyForSpeech() { calls.add("ready"); }
        @Override public void onVolumeChanged(double volume) { calls.add("volume"); }
        @Override public void onEndOfSpeech() { calls.add("end"); }
        /**
         * Only the first error is kept for the assertions, but calls records every one.
         */
        @Override public void onError(SpeechError e) { calls.add("error " + e.errorCode); if (error == null) error = e; }
        @Override public void onResult(SpeechSemResult r) { calls.add("result"); result = r; }
        /**
         * Records the keyword and returns acceptWakeUp, true unless a test changed it.
         */
        @Override public boolean onWakeUpSuccess(String keyword) { calls.add("wakeup " + keyword); return acceptWakeUp; }
        @Override public void onRawBufferReceived(short[] buffer) { }
        @Override public void onAudioRecordReleased() { calls.add("released"); }
        @Override public void onPartResult(SpeechSemResult r) { calls.add("partial"); partials.add(r); }
    }
}
