package com.evrovan.speech;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.stubs.SpeechServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnlineRecognitionTest {
    private SpeechServerStub server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = SpeechServerStub.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void fileGivesPartialAndFinalResults() throws Exception {
        File file = SpeechTestSupport.writePcm(Environment.getExternalStorageDirectory(), "speech.pcm",
                SpeechTestSupport.speech(0.5, 3, 0.4, 0.3, 2.0, 300));
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        SogouAsrSemEngine engine = new SogouAsrSemEngine.Builder(context, events).asrMode(2)
                .setAudioSourceType(SogouAsrSemEngine.AudioSourceType.FILE, 0, file.getPath()).build();
        engine.startListening();
        assertTrue(events.await(20000));
        System.out.println(events.calls);
        assertNull(events.error);
        assertTrue(events.calls.contains("ready"));
        assertTrue(events.calls.contains("volume"));
        assertTrue(events.calls.contains("end"));
        assertTrue(events.partials.size() > 0);
        String text = events.result.getContent().get(0);
        assertEquals(text, 3, text.split(" ").length);
        engine.destroy();
    }
}
