/*
 * Collects 16-bit recording samples per session and tag in memory, then writes each tag's data out
 * as a .wav file when the session finishes. startSession records whether the session saves audio
 * and loads a persisted file counter. writeSamples appends native-order bytes to one in-memory
 * stream per tag. finishSession bumps and stores the counter, writes one file per tag named with
 * it, and drops the session's state. The public methods are synchronized on the class, so the
 * static maps are shared across sessions under that one lock.
 */
package com.evrovan.speech.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 音频的保存
 *
 */
public class AudioSaver {
    /**
     * Session ID to a tag-to-stream map; each stream is a ByteArrayOutputStream created in
     * writeSamples.
     */
    private static Map<Long, Map<String, OutputStream>> sessionStreams;
    /**
     * Session ID to whether that session saves audio; writeSamples and finishSession unbox this
     * value, so startSession must have registered the session first.
     */
    private static Map<Long, Boolean> sessionEnabled;
    static final String audioDir = Environment.getExternalStorageDirectory() + "/sogou/audio/";
    static final String fileSeparator = File.separator;

    /**
     * File number shared by all sessions: loaded from preferences only while it is 0, and
     * incremented and stored in finishSession.
     */
    private static int currentNumber;

    static {
        sessionStreams = new HashMap<Long, Map<String, OutputStream>>();
        sessionEnabled = new HashMap<Long, Boolean>();

        FileOperator.createDirectory(audioDir, true, false);
    }


    /**
     * 开始一次录音的保存
     *
     * @param saveAudioFile        是否保存本次录音的数据
     * @param context              不可为null
     * @param sessionId            本次录音的ID
     */
    public static synchronized void startSession(Context context,
                                                 boolean saveAudioFile, long sessionId) {
        resetSession(sessionId, saveAudioFile);
        loadCounter(context);
    }

    /**
     * 是否启用AudioSaver模块
     */
    private static void resetSession(long sessionId, boolean saveAudioFile) {
        sessionEnabled.put(sessionId, saveAudioFile);
        // Restarting an existing session ID empties its streams, so data from an earlier run under
        // that ID is dropped.
        if (!sessionStreams.containsKey(sessionId)) {
            sessionStreams.put(sessionId, new HashMap<String, OutputStream>());
        } else {
            Map<String, OutputStream> streams = sessionStreams.get(sessionId);
            if (streams != null) {
                streams.clear();
            }
        }
    }

    private static void loadCounter(Context context) {
        if (context == null) {
            throw new NullPointerException("empty context");
        }
        // The preference is read once per process; later sessions use the in-memory value.
        if (currentNumber == 0) {
            final SharedPreferences prefs = context
                    .getSharedPreferences("sogou_speech_audio_saver",
                            Context.MODE_PRIVATE);
            currentNumber = prefs.getInt("sogou_speech_current_number", 0);
        }
        LogUtil.log("getCachedFileNumber:" + currentNumber);
    }


    /**
     * 写数据
     *
     * @param sessionId - 具体录音请求的ID
     * @param tag       - 数据的标签，用作保存目录和文件名前缀
     * @param samples   - 录音数据的抽样点，16bit
     */
    public static synchronized void writeSamples(Long sessionId, String tag, short[] samples) {
        if (!sessionEnabled.get(sessionId)) {
            return;
        }
        // An empty tag is rejected because it becomes both the directory name and the file-name
        // prefix.
        if (TextUtils.isEmpty(tag)) {
            throw new IllegalArgumentException("AudioSaver # empty tag");
        }
        if (samples == null || samples.length == 0) {
            return;
        }
        Map<String, OutputStream> streams = sessionStreams.get(sessionId);
        if (streams == null) {
            streams = new HashMap<String, OutputStream>();
            synchronized (AudioSaver.class) {
                sessionStreams.put(sessionId, streams);
            }
        }
        ByteArrayOutputStream audioOs;
        // The first write for a tag creates its stream; later writes append to the same one.
        if (!streams.containsKey(tag)) {
            audioOs = new ByteArrayOutputStream();
            streams.put(tag, audioOs);
        } else {
            audioOs = (ByteArrayOutputStream) streams.get(tag);
        }
        if (audioOs != null) {
            // Each 16-bit sample takes 2 bytes, in the device's native byte order, so 160 samples
            // become 320 bytes.
            byte[] dataToWrite = new byte[samples.length * 2];
            ByteBuffer.wrap(dataToWrite).order(ByteOrder.nativeOrder()).asShortBuffer()
                    .put(samples);
            try {
                audioOs.write(dataToWrite);
            } catch (IOException exception) {
                exception.printStackTrace();
                LogUtil.log("IOException :" + exception.getMessage());
            }
        }
    }

    public static synchronized void finishSession(Context context, long sessionId) {
        if (context == null) {
            LogUtil.loge("context == null");
            sessionEnabled.remove(sessionId);
            sessionStreams.remove(sessionId);
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("sogou_speech_audio_saver",
                Context.MODE_PRIVATE);
        // The counter is incremented and committed before the enabled check, so every finish with
        // a context advances the number even when nothing is saved.
        prefs.edit().putInt("sogou_speech_current_number", ++currentNumber).commit();
        if (!sessionEnabled.get(sessionId)) {
            return;
        }

        Map<String, OutputStream> streams = sessionStreams.get(sessionId);
        if (streams == null) {
            return;
        }
        for (String key : streams.keySet()) {
            String dirPath = audioDir + key + fileSeparator;
            FileOperator.createDirectory(dirPath, true, false);
            // Example: tag "raw" with counter 5 gives audioDir + "raw/raw_5.wav".
            String filePath = dirPath + key + "_" + currentNumber + ".wav";
            LogUtil.log("file store path:" + filePath);
            try {
                FileOutputStream os = new FileOutputStream(new File(filePath));
                ByteArrayOutputStream audioOs = (ByteArrayOutputStream) streams.get(key);
                if (audioOs != null) {
                    byte[] data = audioOs.toByteArray();
                    // The byte order passed here matches the native order used when the samples
                    // were packed in writeSamples.
                    WavUtil.constructWav(os, ByteOrder.nativeOrder(), data, 16000, 1);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // The session's entries are removed only after every tag is written; the counter keeps its
        // new value.
        sessionEnabled.remove(sessionId);
        sessionStreams.remove(sessionId);
    }
}
