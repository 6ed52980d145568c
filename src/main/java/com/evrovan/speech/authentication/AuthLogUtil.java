/*
 * Static debug logger for authentication that writes to Android Log only when debug is switched
 * on, with each message prefixed by a settable marker string.
 */
package com.evrovan.speech.authentication;

import android.text.TextUtils;
import android.util.Log;

public class AuthLogUtil {
    private final static String tag = "Voice Engine";
    /**
     * Off by default, so every log call is a no-op until setDebug(true).
     */
    private static boolean debug = false;
    /**
     * Prefixed to every message, for example "-->local authenticate passed".
     */
    private static String fileter = "-->";

    public static void log(String content) {
        // Null or empty content is skipped even when debugging.
        if (!TextUtils.isEmpty(content) && debug) {
            Log.d(tag, fileter + content);
        }
    }

    public static void log(String ltag, String content) {
        if (!TextUtils.isEmpty(content) && debug) {
            Log.d(ltag, fileter + content);
        }
    }

    public static void loge(String content) {
        if (!TextUtils.isEmpty(content) && debug) {
            Log.e(tag, fileter + content);
        }
    }

    public static void loge(String ltag, String content) {
        if (!TextUtils.isEmpty(content) && debug) {
            Log.e(ltag, fileter + content);
        }
    }

    public static void logw(String content) {
        if (!TextUtils.isEmpty(content) && debug) {
            Log.w(tag, fileter + content);
        }
    }

    public static void logw(String ltag, String content) {
        if (!TextUtils.isEmpty(content) && debug) {
            Log.w(ltag, fileter + content);
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        AuthLogUtil.debug = debug;
    }

    public static String getFileter() {
        return fileter;
    }

    public static void setFileter(String fileter) {
        AuthLogUtil.fileter = fileter;
    }

}
