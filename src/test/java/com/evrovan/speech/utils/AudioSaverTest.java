/*
 * Runs a file-source engine in asrMode(2) with saveAudioFile(true), then reads back the WAV files
 * written under AudioSaver.audioDir in its raw and vad directories. Each must be the only file in
 * its directory and have a 44-byte little-endian header for mono 16 kHz. Its size fields must
 * agree with the file length. The raw data must match the start of the given PCM and be a whole
 * number of 4096-sample reads. The vad file must hold more than 0.8 s of audio.
 */
package com.evrovan.speech.utils;

import android.os.Environment;

import com.evrovan.speech.SpeechTestSupport;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.stubs.SpeechServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioSaverTest {

    @Test
    public void sessionWithSavingOnLeavesWavFiles() throws Exception {
        SpeechServerStub server = SpeechServerStub.start();
        short[] audio = SpeechTestSupport.speech(0.5, 2, 0.4, 0.3, 1.5, 300);
        File file = SpeechTestSupport.writePcm(Environment.getExternalStorageDirectory(), "speech.pcm", audio);
        SpeechTestSupport.Events events = new SpeechTestSupport.Events();
        SogouAsrSemEngine engine = new SogouAsrSemEngine.Builder(RuntimeEnvironment.getApplication(), events)
                .asrMode(2).saveAudioFile(true)
                .setAudioSourceType(SogouAsrSemEngine.AudioSourceType.FILE, 0, file.getPath()).build();
        engine.startListening();
        assertTrue(events.await(20000));
        engine.destroy();
        server.close();

        // listFiles returns null if the directory does not exist, so a missing directory fails on
        // .length.
        File[] raw = new File(AudioSaver.audioDir, "raw").listFiles();
        File[] vad = new File(AudioSaver.audioDir, "vad").listFiles();
        assertEquals(1, raw.length);
        assertEquals(1, vad.length);
        byte[] rawWav = Files.readAllBytes(raw[0].toPath());
        ByteBuffer header = ByteBuffer.wrap(rawWav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(rawWav, 0, 4, "US-ASCII"));
        // The RIFF chunk size at offset 4 is the file length less 8; channels are at offset 22,
        // the sample rate at 24 and the data size at 40.
        assertEquals(rawWav.length - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        int dataBytes = header.getInt(40);
        assertEquals(rawWav.length - 44, dataBytes);
        // the raw audio is what the file gave, in whole 4096-sample reads, up to the auto stop
        assertEquals(0, dataBytes % (4096 * 2));
        byte[] given = SpeechTestSupport.toBytes(audio);
        // Only the overlapping bytes are compared, so neither the recording nor the clip has to be
        // the longer one.
        assertArrayEquals(Arrays.copyOf(given, Math.min(dataBytes, given.length)),
                Arrays.copyOfRange(rawWav, 44, 44 + Math.min(dataBytes, given.length)));
        byte[] vadWav = Files.readAllBytes(vad[0].toPath());
        assertEquals(vadWav.length - 44, ByteBuffer.wrap(vadWav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        // More than 25600 data bytes: 2 bytes times 16000 samples times 0.8 s.
        assertTrue(vadWav.length > 44 + 2 * 16000 * 0.8);
    }
}
