/*
 * Produces one device identifier, cached in a static field and in private SharedPreferences. id
 * tries sources in order: the stored value, the Android ID, the telephony device ID, the build
 * serial, a MAC address, and last a random hash. Each candidate must pass isValidId, and the
 * device ID must also pass isValidDeviceId. Only the stored, Android ID and random results are
 * written back to preferences, so the other sources are read again in each new process. testUUid
 * logs and returns every source's raw value side by side.
 */
package com.evrovan.speech.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

public class SogouSpeechUUID {
	/**
	 * Read and written only inside the synchronized id, apart from testUUid, which does not touch
	 * it.
	 */
	private static String cachedId = null;

	public synchronized static String id(Context ctx) {
		if (ctx == null) {
			throw new NullPointerException("empty context getting uuid");
		}
		LogUtil.log("uuid from memory cache:" + cachedId);
		if (cachedId == null) {
			SharedPreferences sp = ctx.getSharedPreferences(
					"SOGOU_SPEECH_UNIQUE_ID", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			cachedId = sp.getString("SOGOU_SPEECH_UNIQUE_ID", null);
			LogUtil.log("uuid from sp:" + cachedId);
			// A stored value is returned with no check beyond being non-empty.
			if (!TextUtils.isEmpty(cachedId)) {
				edit.putString("SOGOU_SPEECH_UNIQUE_ID", cachedId).commit();
				return cachedId;
			}
			cachedId = readAndroidId(ctx);
			if (isValidId(cachedId)) {
				LogUtil.log("uuid android id:" + cachedId);
				edit.putString("SOGOU_SPEECH_UNIQUE_ID", cachedId).commit();
				return cachedId;
			}
			cachedId = readDeviceId(ctx);
			// A device ID that is found valid is cached in memory but not persisted.
			if (isValidId(cachedId) && isValidDeviceId(cachedId)) {
				LogUtil.log("uuid device id:" + cachedId);
				return cachedId;
			}
			cachedId = readSerialNumber();
			if (isValidId(cachedId)) {
				LogUtil.log("uuid serial number:" + cachedId);
				return cachedId;
			}
			cachedId = readMacAddress();
			if (isValidId(cachedId)) {
				LogUtil.log("uuid mac addr:" + cachedId);
				return cachedId;
			}
			// The random fallback is persisted, so later processes reuse it instead of drawing a
			// new one.
			cachedId = generateRandomId();
			LogUtil.log("uuid random one:" + cachedId);
			edit.putString("SOGOU_SPEECH_UNIQUE_ID", cachedId).commit();
		}
		return cachedId;
	}

	private static String readAndroidId(Context ctx) {
		if (ctx != null) {
			try {
				return Settings.Secure.getString(ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	private static String readDeviceId(Context ctx) {
		TelephonyManager telephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			try {
				// When hasPermission reports the permission missing, no device ID is read; any
				// throwable from the lookup also yields null.
				if (!PermissionChecker.hasPermission(ctx,
						"android.permission.READ_PHONE_STATE")) {
					return null;
				}
				return telephonyManager.getDeviceId();
			} catch (Throwable e) {
				return null;
			}
		}
		return null;
	}

	private static String readSerialNumber() {
		// Build.SERIAL is used from Gingerbread on; earlier versions give "", which isValidId
		// rejects.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Build.SERIAL;
		}
		return "";
	}

	private static String readMacAddress() {

		// The sysfs files are tried before the network interfaces; an empty result from both
		// becomes null.
		String macAddr = readMacFromFile();
		if (!TextUtils.isEmpty(macAddr)) {
			LogUtil.log("get mac addr from file:" + macAddr);
		} else {
			macAddr = readMacFromNetInterface();
			if (!TextUtils.isEmpty(macAddr)) {
				LogUtil.log("get mac addr from net Interface:" + macAddr);
			} else {
				macAddr = null;
			}
		}
		return macAddr;
	}

	private static String readMacFromNetInterface() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// The first interface named wlan0 or eth0 decides the result, even when it has no
				// hardware address.
				if ("wlan0".equals(networkInterface.getName())
						|| "eth0".equals(networkInterface.getName())) {
					byte[] addr = networkInterface.getHardwareAddress();
					if (addr == null || addr.length == 0) {
						return null;
					}
					StringBuilder buf = new StringBuilder();
					for (byte b : addr) {
						// Each byte becomes two uppercase hex digits, negatives included (byte -1
						// gives "FF"), and the string is lowercased afterwards.
						buf.append(String.format("%02X", b));
					}
					return buf.toString().toLowerCase(Locale.getDefault());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static String readMacFromFile() {
		try {
			String[] paths = { "/sys/class/net/wlan0/address", "/sys/class/net/eth0/address",
					"/sys/devices/virtual/net/wlan0/address" };
			for (int i = 0; i < paths.length; i++) {
				try {
					// Paths are tried in order; a file that fails to open moves on to the next,
					// and the first line read wins.
					String content = readFirstLine(paths[i]);
					if (content != null) {
						// "00:1A:2B" becomes "001a2b".
						return content.replace(":", "").trim()
								.toLowerCase(Locale.ENGLISH);
					}
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		}
		return null;
	}

	private static String readFirstLine(String path) {
		FileReader fstream = null;
		BufferedReader in = null;
		try {
			fstream = new FileReader(path);
			if (fstream == null) {
				return null;
			}
			in = new BufferedReader(fstream, 1024);
			// Only the first line is read; any throwable gives null, and both readers are closed
			// in finally.
			return in.readLine();
		} catch (Throwable e) {
		} finally {
			if (fstream != null) {
				try {
					fstream.close();
				} catch (Throwable e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
		}
		return null;
	}

	private static String generateRandomId() {
		// Millisecond time plus a number from 100 to 998 is hashed, and the first 16 of the 32 hex
		// characters are kept.
		String tmpIdString = Long.toString(System.currentTimeMillis())
				+ (new Random().nextInt(899) + 100);
		tmpIdString = SogouSpeechUUID.md5Hex(tmpIdString);
		if (tmpIdString.length() > 16) {
			tmpIdString = tmpIdString.substring(0, 16);
		}
		return tmpIdString;
	}

	private static final String md5Hex(String text) {
		String str = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes());
			byte[] hash = digest.digest();
			StringBuilder hex = new StringBuilder();
			int length = hash.length;
			for (int i = 0; i < length; i++) {
				byte b = hash[i];
				// The & 0xFF turns a signed byte into 0–255, and the padding keeps two digits
				// each, so 0x0F gives "0f"; without MD5 the result is "".
				String hexByte = Integer.toHexString(b & 0xFF);
				while (hexByte.length() < 2) {
					hexByte = "0" + hexByte;
				}
				hex.append(hexByte);
			}
			str = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str;
	}

	private static boolean isValidId(String deviceId) {
		// matches() tests the whole string, so "000000" is rejected while "0000001" passes; any id
		// containing "unknown" is rejected too.
		return !TextUtils.isEmpty(deviceId)
				&& !deviceId.contains("unknown")
				&& !Pattern.compile("0{6,}+|1{6,}+|\\*{6,}+")
						.matcher(deviceId).matches();
	}

	private static boolean isValidDeviceId(String deviceId) {
		// Accepts only 15 digits, a letter A–F followed by 13 hex digits, 8 hex digits, or 11
		// digits, ignoring case, and never an all-zero or all-asterisk string.
		return !TextUtils.isEmpty(deviceId)
				&& !Pattern.compile("0+|\\*+").matcher(deviceId).matches()
				&& (Pattern.compile("\\d{15}").matcher(deviceId).matches()
						|| Pattern.compile("[A-F][0-9A-F]{13}",
								Pattern.CASE_INSENSITIVE).matcher(deviceId)
								.matches() || Pattern.compile(
								"([0-9A-F]{8})|\\d{11}", Pattern.CASE_INSENSITIVE)
								.matcher(deviceId).matches());
	}

	public static String testUUid(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("null context");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("android id:" + readAndroidId(context) + "\n");
		sb.append("device id:" + readDeviceId(context) + "\n");
		sb.append("serial number:" + readSerialNumber() + "\n");
		sb.append("mac addr from file:" + readMacFromFile() + "\n");
		sb.append("mac addr from net interface:" + readMacFromNetInterface()
				+ "\n");
		sb.append("random number :" + generateRandomId() + "\n");
		// The Android ID is read again here rather than through id, so the cached value is neither
		// used nor changed.
		sb.append("identifier:" + readAndroidId(context));
		LogUtil.log(sb.toString());
		return sb.toString();
	}
}
