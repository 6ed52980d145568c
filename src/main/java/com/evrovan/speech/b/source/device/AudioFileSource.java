/*
 * Serves a raw 16-bit PCM file as an audio source paced to real time, skipping a 44-byte header
 * when the path ends with "wav". init opens the file, and start skips the header and marks data as
 * available. Each read sleeps for one buffer's duration and then fills the buffer from the stream,
 * and hasData turns false after the first short read.
 */
package com.evrovan.speech.b.source.device;

import com.evrovan.speech.b.source.AudioSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioFileSource extends AudioSource {
    private String path;
    private int sampleRate;
    private int chunkSize;
    private boolean hasMore;

    private BufferedInputStream stream;

    public AudioFileSource(String path, int sampleRate, int chunkSize) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.chunkSize = chunkSize;
    }

    @Override
    public int init() {
        // Returned when the path is null or empty or the file does not exist.
        int ret = -124;
        if (path != null && path.length() != 0) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    stream = new BufferedInputStream(new FileInputStream(file));
                    ret = 0;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public boolean release() {
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public int getBufferSize() {
        // Fixed at 4096 samples, so the recorder always reads in chunks of this size.
        return 4096;
    }

    @Override
    public boolean hasData() {
        return hasMore;
    }

    @Override
    public int read(short[] buffer, int start, int end) {
        int ret = 0;
        try {
            // The sleep uses integer math: 4096 samples at 16000 Hz sleep 4096*1000/16000 = 256
            // ms.
            Thread.sleep(buffer.length * 1000 / sampleRate);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Two bytes per sample, so 4096 samples need 8192 bytes.
        byte[] cbuffer = new byte[buffer.length << 1];
        try {
            int read = stream.read(cbuffer);
            // A short read, or -1 at the end of the stream, clears hasMore so the recorder treats
            // this chunk as the last.
            if (read < cbuffer.length) {
                hasMore = false;
            }
            short[] data = new short[cbuffer.length >> 1];
            // Bytes are decoded in the platform's native order, and the whole array is converted
            // even when only part of it was filled.
            ByteBuffer.wrap(cbuffer).order(ByteOrder.nativeOrder()).asShortBuffer().get(data);
            System.arraycopy(data, 0, buffer, 0, data.length);
            // Returns bytes divided by two, as samples; an end of stream (-1) yields 0.
            if (read > 0) {
                ret = read >> 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean start() {
        if (stream == null) {
            return false;
        }
        try {
            if (path.endsWith("wav")) {
                stream.skip(44);
            }
            hasMore = true;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean stop() {
        release();
        return true;
    }
}
