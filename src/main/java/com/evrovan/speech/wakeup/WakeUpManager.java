/*
 * Wraps the native keyword spotter reached through WakeUp as one shared instance. initKWS has to
 * run before any packet is recognised: it releases any previous engine, needs wakeup.cfg and
 * wakeup_net.bin under sogou/speech/wakeup/ on external storage, builds the engine, applies the
 * sensitivity level, and loads one keyword per cfg line. startRecognize feeds each packet to the
 * engine and keeps it in a buffer of 16000 × 3 = 48000 samples, which is 3 s at 16 kHz. On a hit
 * it maps the result's leading index to a keyword. releaseKWS frees the engine and clears all
 * per-session state.
 */
package com.evrovan.speech.wakeup;

import android.content.Context;
import android.os.Environment;

import com.evrovan.speech.utils.AudioBuffer;
import com.evrovan.speech.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音唤醒：把录音送给唤醒引擎，保留唤醒前的语音
 * 模型文件在外部存储 sogou/speech/wakeup/ 下：wakeup_net.bin（网络权重），
 * wakeup.cfg（引擎配置，每行一个唤醒词，行号即唤醒词序号）
 */
public class WakeUpManager {
    /**
     * Appended to the external storage path, which carries no trailing separator.
     */
    private static final String WAKEUP_DIR = "/sogou/speech/wakeup/";
    private static final String NET_FILE = "wakeup_net.bin";
    private static final String CFG_FILE = "wakeup.cfg";
    /**
     * Record commands passed to wakeup_process; see startRecognize for how one is picked.
     */
    private static final int AUP_RECORD_CMD_START = 0;
    private static final int AUP_RECORD_CMD_CONT = 1;
    private static final int AUP_RECORD_CMD_END = 2;
    private static final int AUP_FLAG_DATA_NOSAVE = 0;
    // 唤醒前保留的语音：3秒
    private static final int PRE_VOICE_CAPACITY = 16000 * 3;

    /**
     * Created lazily under the class lock.
     */
    private static WakeUpManager instance;

    /**
     * Native engine handle; 0 means none, and recognition then returns false.
     */
    private long handle;
    /**
     * Read only by initKWS, so a new level takes effect at the next initKWS.
     */
    private int level = 1;
    /**
     * This class never sets awake true itself; callers record it through setIsAwake, and
     * releaseKWS clears it.
     */
    private boolean awake;
    /**
     * False until the first packet after init or release, which is then sent with the start
     * command.
     */
    private boolean started;
    private String keyWord = "";
    private List<String> keyWords = new ArrayList<String>();
    private final AudioBuffer preVoice = new AudioBuffer(PRE_VOICE_CAPACITY);

    private WakeUpManager() {
    }

    /**
     * The context is not used; each call returns the same instance.
     */
    public static synchronized WakeUpManager getInstance(Context context) {
        if (instance == null) {
            instance = new WakeUpManager();
        }
        return instance;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * @return false when the model files are missing or the engine cannot be built
     */
    public synchronized boolean initKWS() {
        // Frees any earlier engine and resets state, so initKWS can be called again.
        releaseKWS();
        String dir = Environment.getExternalStorageDirectory() + WAKEUP_DIR;
        File cfg = new File(dir + CFG_FILE);
        try {
            // The checks short-circuit in order: the cfg file must exist, the two path setters
            // must return 0, and building the net must return a positive value.
            if (!cfg.isFile() || WakeUp.wakeup_set_data_path(dir) != 0
                    || WakeUp.wakeup_set_model_path(dir + NET_FILE) != 0
                    || WakeUp.wakeup_build_net(dir + NET_FILE) <= 0) {
                LogUtil.loge("WakeUpManager # wakeup model files not usable under " + dir);
                return false;
            }
            handle = WakeUp.wakeup_init(cfg.getPath());
            if (handle == 0) {
                return false;
            }
            // Sensitivity is applied only here, once per init.
            WakeUp.wakeup_set_sensitivity(handle, level);
            keyWords = new ArrayList<String>();
            // A trailing newline adds an empty last keyword. Line N of the cfg is keyword index
            // N-1, counted from 0.
            for (String line : new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8).split("\n")) {
                keyWords.add(line.trim());
            }
        } catch (IOException | UnsatisfiedLinkError | NoClassDefFoundError e) {
            // Covers a missing native library as well as a failed cfg read; the handle is zeroed
            // so later packets are ignored.
            LogUtil.loge("WakeUpManager # initKWS failed:" + e);
            handle = 0;
            return false;
        }
        return true;
    }

    public synchronized void releaseKWS() {
        if (handle != 0) {
            WakeUp.wakeup_release(handle);
            handle = 0;
        }
        // Cleared even when no engine was loaded.
        awake = false;
        started = false;
        keyWord = "";
        preVoice.clear();
    }

    public boolean isAwake() {
        return awake;
    }

    public void setIsAwake(boolean isAwake) {
        this.awake = isAwake;
    }

    /**
     * @return true when the keyword is heard in this packet
     */
    public synchronized boolean startRecognize(int sn, short[] data) {
        // Empty packets are ignored and are not kept in the buffer.
        if (handle == 0 || data == null || data.length == 0) {
            return false;
        }
        // Every packet is kept, including the one that contains the keyword, so getPreVoiceData
        // covers speech up to and through the wake word.
        preVoice.append(data);
        // A negative sn marks the last packet and sends the end command. For example, sn 0 then 1
        // then -2 sends start, continue, end.
        int cmd = sn < 0 ? AUP_RECORD_CMD_END : (started ? AUP_RECORD_CMD_CONT : AUP_RECORD_CMD_START);
        started = true;
        // The flag array tells the engine not to save the data.
        String res = WakeUp.wakeup_process(handle, cmd, data, data.length, new int[]{AUP_FLAG_DATA_NOSAVE});
        // A null or empty reply means no keyword in this packet.
        if (res == null || res.length() == 0) {
            return false;
        }
        // res-k1-k2-k3-score
        int index = Integer.parseInt(res.split("-")[0]);
        // The index is the keyword's line position in wakeup.cfg. A reply starting with 0 and the
        // single cfg line 小薇小薇 gives 小薇小薇; an index out of range gives an empty keyword.
        keyWord = index >= 0 && index < keyWords.size() ? keyWords.get(index) : "";
        LogUtil.log("WakeUpManager # wake up:" + res + ", keyword:" + keyWord);
        return true;
    }

    /**
     * 唤醒前（含唤醒词）保留的语音
     */
    public short[] getPreVoiceData() {
        return preVoice.getSamples();
    }

    public String getKeyWord() {
        return keyWord;
    }
}
