/*
 * Writes 16-bit PCM as a WAV file: a 44-byte little-endian header, then the samples in the byte
 * order WAV expects.
 */
package com.evrovan.speech.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * WAV文件的生成
 */
public class WavUtil {

    /**
     * Writes a 16-bit PCM WAV file (44-byte header, then the samples in little-endian order) and
     * closes the stream.
     *
     * @param order byte order of the samples in pcm
     */
    public static void constructWav(OutputStream os, ByteOrder order, byte[] pcm, int sampleRate,
                                    int channels) throws IOException {
        try {
            // Two bytes per sample per channel; 16000 Hz mono gives 32000 bytes per second.
            int byteRate = sampleRate * channels * 2;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
            // data. A 32000-byte body gives 32036.
            header.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length)
                    .put("WAVE".getBytes("US-ASCII")).put("fmt ".getBytes("US-ASCII"))
                    .putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(sampleRate).putInt(byteRate).putShort((short) (channels * 2))
                    .putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(pcm.length);
            os.write(header.array());
            byte[] data = pcm;
            // WAV data is little-endian, so big-endian input has each byte pair swapped; any other
            // order is written as given.
            if (order == ByteOrder.BIG_ENDIAN) {
                data = new byte[pcm.length];
                // With an odd length the last byte is not copied and stays 0 in the new array.
                for (int i = 0; i + 1 < pcm.length; i += 2) {
                    data[i] = pcm[i + 1];
                    data[i + 1] = pcm[i];
                }
            }
            os.write(data);
            os.flush();
        } finally {
            // The stream is closed even when a write throws, so callers must not use it
            // afterwards.
            os.close();
        }
    }
}
