/*
 * Reads the offline engine's properties file from a fixed path on external storage and returns two
 * values from it. The list holds the pocket-model entry first and the ASR-pattern entry second, or
 * it is empty when the file is missing or cannot be read. Any stream it opens is closed before
 * returning.
 */
package com.evrovan.speech.utils;

import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Description: Offline引擎处理的配置文件
 */
public class OfflineConfigReader {

    public static List<String> readOfflineConfig() {
        InputStream inputStream = null;
        List<String> configList = new ArrayList<String>();
        try {
            File config_file = new File(Environment.getExternalStorageDirectory()
                    + "/sogou/speech/offline/config/sogou_speech_config.properties");
            LogUtil.log("offline config file path:" + config_file.getAbsolutePath());
            // A directory at this path counts as missing.
            if (config_file.exists() && config_file.isFile()) {
                inputStream = new FileInputStream(config_file);
            } else {
                LogUtil.loge("offline config file not exist");
                return configList;
            }
            Properties properties = new Properties();
            properties.load(inputStream);
            // Properties.get returns null for a missing key, so either list entry can be null
            // while the list still has two items.
            String pocket = (String) properties.get("offline_pocket_model");
            String asr = (String) properties.get("offline_asr_pattern");
            // Order matters to callers: index 0 is the pocket model and index 1 is the ASR
            // pattern.
            configList.add(pocket);
            configList.add(asr);
        } catch (Resources.NotFoundException e) {
            LogUtil.loge("Unable to find the config file: " + e.getMessage());
        } catch (IOException ioe) {
            // Load fails before anything is added, so the caller gets an empty list.
            LogUtil.loge("Failed to open config file.");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
        // Empty when the file is absent or unreadable; otherwise exactly two entries.
        return configList;
    }
}
