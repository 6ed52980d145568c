/*
 * Holds where network error lines go and appends them. init must run first, and only succeeds if
 * the directory exists or can be made. Both methods lock the class, so concurrent calls don't
 * interleave.
 */
package com.evrovan.speech.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * 网络错误日志的保存位置与写入
 */
public class ErrorFileConfig {
    /**
     * Both stay null until an init call succeeds.
     */
    public static String errorFileDir;
    public static String errorLogPath;

    /**
     * errorFileDir stays null when the directory cannot be made.
     */
    public static synchronized void init(String externalStorageDir, String packageName) {
        String dir = externalStorageDir + "/sogou/speech/error/";
        // recursive true creates missing parents; overwrite false keeps an existing directory,
        // while a plain file at that path is deleted first.
        if (FileOperator.createDirectory(dir, true, false)) {
            errorFileDir = dir;
            errorLogPath = dir + packageName + "_network_error.log";
        }
    }

    /**
     * Appends one line for a request that failed after its retries.
     */
    public static synchronized void writeErrorLog(String path, int errorCode, String imei, String timestamp,
                                                  int sn, Exception exception) {
        // A null path, such as errorLogPath before a successful init, makes this a no-op.
        if (path == null) {
            return;
        }
        // Locale.US keeps the digits ASCII. A line looks like "<millis> errorCode=-113 imei=...
        // st=... sn=3 exception=null", since String.valueOf prints null for a null exception.
        String line = String.format(Locale.US, "%d errorCode=%d imei=%s st=%s sn=%d exception=%s%n",
                System.currentTimeMillis(), errorCode, imei, timestamp, sn, String.valueOf(exception));
        try (FileWriter writer = new FileWriter(new File(path), true)) {
            writer.write(line);
        } catch (IOException e) {
            LogUtil.loge("write error log failed:" + e.getMessage());
        }
    }
}
