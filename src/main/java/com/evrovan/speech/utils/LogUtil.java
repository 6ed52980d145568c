/*
 * Wraps Android debug, error and warning logging under one fixed tag, prefixing each message with
 * a settable filter string; nothing is written unless debug has been switched on, and it starts
 * off.
 */
package com.evrovan.speech.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {

	private static boolean debug = false;
	private static String filter = "-->";

	public static void log(String string) {
		// Empty or null messages are skipped even in debug mode.
		if (!TextUtils.isEmpty(string) && debug) {
			Log.d("Sogou Speech", filter + string);
		}
	}

	public static void loge(String string) {
		if (!TextUtils.isEmpty(string) && debug) {
			Log.e("Sogou Speech", filter + string);
		}
	}

	public static void logw(String string) {
		if (!TextUtils.isEmpty(string) && debug) {
			Log.w("Sogou Speech", filter + string);
		}
	}
	
	

	public static boolean isDebug() {
		return debug;
	}

	public static String getFileter() {
		return filter;
	}

	public static void setDebug(boolean debug) {
		LogUtil.debug = debug;
	}

	public static void setFileter(String filter) {
		LogUtil.filter = filter;
	}

}
