/*
 * Runs one recognition end to end from a 16 kHz audio file. System properties pick the mode and
 * options. The files the offline decoder and wake-up engine read are written to external storage
 * only when those features are asked for. The engine is then built against a local
 * SpeechServerStub and started. The test thread idles the main looper until onResult or onError
 * sets done or 60 seconds pass, then destroys the engine and closes the server. With example.save
 * set, the files the engine left under sogou/audio/raw and sogou/audio/vad are copied to
 * target/example-audio.
 */
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.SpeechUserListener;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.stubs.SpeechServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host app's part: builds the engine on a 16 kHz 16-bit PCM or WAV file and prints
 * every callback it receives, under Robolectric, against the server stand-in.
 *
 * mvn -B -q test -Dtest=SpeechExample -Dexample.file=FILE [-Dexample.mode=2|1|100]
 *     [-Dexample.wakeup=true] [-Dexample.aec=true] [-Dexample.save=true]
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample {
    /**
     * Set only by onError and onResult; volatile so each pass of the wait loop reads the current
     * value.
     */
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        // Checked before anything is written or started, so a missing path or a directory fails at
        // once with no server running.
        String path = System.getProperty("example.file");
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("name a 16 kHz 16-bit PCM or WAV file with -Dexample.file=");
        }
        // Defaults to 2, the mode the online tests build with; a non-numeric value throws
        // NumberFormatException here.
        final int mode = Integer.parseInt(System.getProperty("example.mode", "2"));
        // Boolean.getBoolean is true only when the property is the text "true", ignoring case; an
        // unset property or any other value gives false.
        boolean wakeUp = Boolean.getBoolean("example.wakeup");
        boolean save = Boolean.getBoolean("example.save");
        Context context = RuntimeEnvironment.getApplication();
        File storage = Environment.getExternalStorageDirectory();
        // Every mode other than 2, for example 1 or 100, gets the offline files. The config names
        // the model and grammar by paths relative to the external storage root, which is where the
        // next two writes put them.
        if (mode != 2) {
            // the offline config, model and grammar the offline decoder reads
            write(new File(storage, "sogou/speech/offline/config/sogou_speech_config.properties"),
                    "offline_pocket_model=sogou/speech/offline/pocket.mdl\noffline_asr_pattern=sogou/speech/offline/asr.gram\n");
            write(new File(storage, "sogou/speech/offline/pocket.mdl"), "你好\n");
            // The <contactname> slot in this grammar is the name that setOfflineWords fills below
            // with 张三 and 李四.
            write(new File(storage, "sogou/speech/offline/asr.gram"), "call=打电话给<contactname>\n");
        }
        if (wakeUp) {
            // keyword 小薇小薇: 300 ms at 800 Hz
            write(new File(storage, "sogou/speech/wakeup/wakeup_net.bin"), "800 300\n");
            // One keyword per line; WakeUpManager maps the index in a wake-up result to the line
            // at that position, so this single line is keyword 0.
            write(new File(storage, "sogou/speech/wakeup/wakeup.cfg"), "小薇小薇\n");
        }
        // Started before the engine is built, so a server is listening once recognition begins.
        SpeechServerStub server = SpeechServerStub.start();
        SogouAsrSemEngine engine = new SogouAsrSemEngine.Builder(context, new SpeechUserListener() {
            @Override public void onReadyForSpeech() { print("onReadyForSpeech"); }
            @Override public void onVolumeChanged(double volume) { print("onVolumeChanged " + Math.round(volume)); }
            @Override public void onEndOfSpeech() { print("onEndOfSpeech"); }
            // An error and a result both end the wait, whichever arrives first.
            @Override public void onError(SpeechError error) { print("onError " + error); done = true; }
            @Override public void onResult(SpeechSemResult result) { print("onResult " + result); done = true; }
            @Override public boolean onWakeUpSuccess(String keyword) { print("onWakeUpSuccess " + keyword); return true; }
            @Override public void onRawBufferReceived(short[] buffer) { }
            @Override public void onAudioRecordReleased() { print("onAudioRecordReleased"); }
            @Override public void onPartResult(SpeechSemResult result) { print("onPartResult " + result); }
        }).asrMode(mode).needSemantics(1).needWakeUp(wakeUp).needAEC(Boolean.getBoolean("example.aec"), true)
                .saveAudioFile(save).setOfflineWords(Collections.singletonList("<contactname>"),
                        Collections.singletonList(new String[]{"张三", "李四"}))
                .setAudioSourceType(SogouAsrSemEngine.AudioSourceType.FILE, 0, path).build();
        engine.startListening();
        long end = System.currentTimeMillis() + 60000;
        while (!done && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the Robolectric main looper, so callbacks posted to the
            // main thread get delivered. Without this call done could stay false until the
            // 60-second deadline.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The engine is destroyed before the server it talks to is closed.
        engine.destroy();
        server.close();
        if (save) {
            File out = new File("target/example-audio");
            out.mkdirs();
            for (String tag : Arrays.asList("raw", "vad")) {
                // listFiles gives null when the directory is absent, for example when nothing was
                // saved, so the loop swaps in an empty array.
                File[] files = new File(storage, "sogou/audio/" + tag).listFiles();
                for (File wav : files == null ? new File[0] : files) {
                    File copy = new File(out, wav.getName());
                    // REPLACE_EXISTING lets a later run overwrite copies with the same name
                    // instead of failing.
                    Files.copy(wav.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    print("saved " + copy.getAbsolutePath() + " (" + copy.length() + " bytes)");
                }
            }
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Parent directories are created first; an existing file is overwritten, not appended to.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
