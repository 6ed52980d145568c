/*
 * Wraps Android's AudioRecord as an AudioSource that captures from the device, built through the
 * nested builder with defaults of microphone, 16 kHz, mono and 16-bit PCM. init creates the
 * AudioRecord, start begins recording, and read pulls samples. canPause and canResume stop and
 * restart the hardware capture. hasData is always true, so a capture ends only when the recorder
 * is stopped or a read fails.
 */
package com.evrovan.speech.b.source.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evrovan.speech.b.source.AudioSource;

public class RecorderAudioSource extends AudioSource {
    private int totalRead;
    private int audioSource;
    private int sampleRate;
    private int channelConfig;
    private int audioFormat;
    private AudioRecord recorder;
    private int bufferSize;

    /**
     * Private, so instances come only from the builder.
     */
    private RecorderAudioSource(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
    }

    @Override
    public int init() {
        // Releases any earlier AudioRecord first so that calling init again does not leave one
        // allocated.
        release();
        int ret = -1;
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            // getMinBufferSize returns a non-positive error value for unsupported parameters,
            // which is reported as -115.
            if (bufferSize <= 0) {
                ret = -115;
            } else {
                // The size is raised to at least 4096: a platform minimum of 1280 becomes 4096,
                // while 7680 is kept.
                bufferSize = bufferSize < 4096 ? 4096 : bufferSize;
                recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
                // The constructor can return an object that failed to initialize; it is released
                // and -116 is returned.
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    release();
                    ret = -116;
                } else {
                    ret = 0;
                }
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            ret = -117;
        }
        return ret;
    }

    @Override
    public boolean release() {
        if (recorder != null) {
            try {
                // Stops only while recording, then frees the native resources and drops the
                // reference.
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return false;
            } finally {
                recorder.release();
            }
            recorder = null;
        }
        return true;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public int read(short[] buffer, int start, int end) {
        int ret = 0;
        if (recorder != null) {
            // Always fills the whole buffer from index 0; the result is a sample count or a
            // negative AudioRecord error, which the recorder treats as a failure.
            ret = recorder.read(buffer, 0, buffer.length);
            // Counts samples since start; negative error codes are not added.
            if (ret > 0) {
                totalRead = totalRead + ret;
            }
        }
        return ret;
    }


    @Override
    public boolean start() {
        boolean started = false;
        try {
            // If init did not succeed, the recorder is null or uninitialized, the exception is
            // caught, and start returns false.
            recorder.startRecording();
            started = true;
            totalRead = 0;
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
        return started;
    }

    @Override
    public boolean canPause() {
        if (recorder != null) {
            // Halts the hardware capture while the recorder is paused; canResume restarts it.
            recorder.stop();
        }
        return true;
    }

    @Override
    public boolean canResume() {
        if (recorder == null) {
            return false;
        }
        recorder.startRecording();
        return true;
    }

    @Override
    public boolean stop() {
        // Leaves the AudioRecord allocated; release frees it.
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
        return true;
    }

    /**
     * Only the channel configuration can be changed; the source, sample rate and encoding keep
     * their defaults.
     */
    public static class AudioSourceBuilder {
        private int audioSource;
        private int sampleRate;
        private int channelConfig;
        private int audioFormat;

        public AudioSourceBuilder() {
            audioSource = MediaRecorder.AudioSource.MIC;
            sampleRate = 16000;
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }

        public AudioSourceBuilder setChannelConfig(int channelConfig) {
            this.channelConfig = channelConfig;
            return this;
        }

        public RecorderAudioSource build() {
            return new RecorderAudioSource(audioSource, sampleRate, channelConfig, audioFormat);
        }
    }
}
