/*
 * Builds a device query string and provides the device ID, model, app version and SDK level it
 * contains. buildQueryString stores the context and telephony manager in static fields, and
 * getAppVersion, getDeviceId and getAndroidId read that context, so buildQueryString must run
 * first. getDeviceId chooses among the Android ID, the telephony device ID and the Wi-Fi MAC
 * address depending on the API level and what is available.
 */
package com.evrovan.speech.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * 设备信息
 * 
 */
public class DeviceInfo {

	private static Context context;
	private static TelephonyManager telephonyManager;
	private static Class<?> reflectClass = null;
	private static Method reflectMethod = null;
	
	public static String buildQueryString(Context context, TelephonyManager telephonyManager) {
		// These static assignments are what the other getters rely on; a later call replaces them
		// for every caller.
		DeviceInfo.context = context;
		DeviceInfo.telephonyManager = telephonyManager;

		StringBuilder query = new StringBuilder();
		// The result has the form im=<id>&pt=<model>&pn=<version>&sv=<sdk>, with values appended
		// as they are.
		query.append("im=").append(getDeviceId()).append("&pt=")
				.append(getModel()).append("&pn=").append(getAppVersion())
				.append("&sv=").append(getSdkVersion());
		return query.toString();
	}

	public static String getAppVersion() {
		String version = null;
		try {
			String packageName = context.getPackageName();
			version = context.getPackageManager().getPackageInfo(
					packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On a missing package the version stays null and null is appended to the query.
			logError(e.toString());
		}
		return version;
	}

	public static int getSdkVersion() {
		int version = 0;
		try {
			// The string form of the SDK level is parsed; a value that is not a number leaves the
			// result at 0.
			String sdkVersion = android.os.Build.VERSION.SDK;
			version = Integer.valueOf(sdkVersion);
		} catch (NumberFormatException e) {
			
		}
		return version;
	}

	public static String getModel() {
		return android.os.Build.MODEL;
	}

	public static String getDeviceId() {

		String deviceId = null;

	    // From API 23 on, only the Android ID is used.
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		else {
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}

			if(deviceId != null) {
				// An ID made only of '0' characters, such as "000000000000000", is replaced by the
				// Android ID.
				if(isRepeatedChar(deviceId, '0')) {
					deviceId = getAndroidId();
				}
			} else {
				// 没有设备号时使用MAC地址
				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null) {
					WifiInfo wifiInfo = wifi.getConnectionInfo();
					if (wifiInfo != null) {
						// When the telephony ID is null and a connection info is available, its
						// MAC address is returned directly, skipping the Android ID.
						return wifiInfo.getMacAddress();
					}
				}
				deviceId = getAndroidId();
			}
		}

		return deviceId;
	}
	
	/**
	 * Returns true when every character equals c, so it also returns true for null and for "".
	 */
	public static boolean isRepeatedChar(String s, char c) {
		boolean repeated = true;
		if (s != null) {
			int sLen = s.length();
			for(int i = 0;i < sLen;i++) {
				if(s.charAt(i) != c) {
					repeated = false;
					break;
				}
			}
		}
		return repeated;
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(context
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void logError(String msg) {
	}
}
