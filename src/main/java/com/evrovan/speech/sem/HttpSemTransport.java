/*
 * Sends one semantic query per call as an encrypted HTTP POST and wraps the outcome in a
 * SemResponse. request builds a parameter string from the constructor values, the coordinates read
 * from CustomizeSetting and the query text, then AES-encrypts it with AesCrypto's key,
 * Base64-encodes it and writes it as the body. openPostConnection sets up the connection, and
 * readStream collects the reply on status 200.
 */
package com.evrovan.speech.sem;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evrovan.speech.settings.CustomizeSetting;
import com.evrovan.speech.utils.AesCrypto;
import com.evrovan.speech.utils.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HttpSemTransport implements SemTransport {
	private final String url;
	private final Context context;
	private final String appId;
	private final String accessKey;
	private final String city;
	private final int clearHistory;
	private final String packageName;
	private final String imeiNo;
	private final String startTime;
	private final int encryptMode;
	private final String lastIntent;

	public HttpSemTransport(String url, Context context, String appId, String accessKey, String city, int clearHistory, String packageName, String imeiNo, String startTime,String lastIntent) {
		this.url = url;
		this.context = context;
		this.appId = appId;
		this.accessKey = accessKey;
		this.city = city;
		this.clearHistory = clearHistory;
		this.packageName = packageName;
		this.imeiNo = imeiNo;
		this.startTime = startTime;
		this.encryptMode = 1;
		this.lastIntent=lastIntent;
	}

	/**
	 * Locale.US keeps the coordinates in dot-decimal form with six places, e.g. 39.92 becomes
	 * 39.920000; every value, including the query text, is inserted as given.
	 */
	private String buildRequestParams(String query) throws UnsupportedEncodingException {

		return String.format(Locale.US, "appid=%s&accessKey=%s&imei_no=%s&clearHistory=%d&city=%s&lat=%f&lon=%f&packageName=%s&text=%s&startTime=%s&lastIntent=%s",
				appId, accessKey, imeiNo, clearHistory, city, CustomizeSetting.getLatitude(), CustomizeSetting.getLongitude(), packageName, query, startTime,lastIntent);
	}

	@Override
	public SemResponse request(OnlineSemQuery query) {
		// The defaults describe a failure: a null or empty query returns success false, empty
		// content, status -1, error -1 and no exception, without any network call.
		String result = "";
		int responseCode = -1;
		int errorCode = -1;
		boolean isSuc = false;
		Exception ex = null;
		if (query == null || TextUtils.isEmpty(query.getInput())) {
			return new SemResponse(isSuc, result, responseCode, errorCode, ex);
		}

		HttpURLConnection conn = null;
		try {
			String uriSuffix = buildRequestParams(query.getInput());
			LogUtil.log("startTime:" + startTime + ",uriSuffix:"
					+ (TextUtils.isEmpty(accessKey) ? uriSuffix : uriSuffix.replace(accessKey, "***")));
			byte[] aesEnc = AesCrypto.encryptAes(uriSuffix.getBytes("utf-8"), AesCrypto.getKey());
			// NO_WRAP keeps the Base64 text on one line, so the body carries no line breaks.
			final String encStr = Base64.encodeToString(aesEnc, Base64.NO_WRAP);
			LogUtil.log("encStr:" + encStr + ", len:" + encStr.length());
			// The constructor fixes encryptMode at 1, so the address always ends with ?encrypt=1;
			// the local URL below shadows the base-address field.
			String posturl = String.format("%s?encrypt=%d", url, encryptMode);
			LogUtil.log("startTime:" + startTime + ",posturl:" + posturl);
			URL url = new URL(posturl);

			conn = openPostConnection(url);
			final DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(encStr.getBytes());
			out.flush();
			out.close();

			// Only 200 counts as success; any other status, including a redirect (redirects are
			// not followed), gives error -301 with empty content.
			responseCode = conn.getResponseCode();
			LogUtil.log("response status:" + responseCode);

			if (responseCode == 200) {
				final InputStream in = conn.getInputStream();
				result = readStream(in, "utf-8");
				in.close();
				isSuc = true;
				errorCode = -1;
			} else {
				isSuc = false;
				result = "";
				errorCode = -301;

			}
		} catch (Exception e1) {
			isSuc = false;
			errorCode = -302;
			ex = e1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return new SemResponse(isSuc, result, responseCode, errorCode, ex);
	}

	/**
	 * Reads up to 5000 chars at a time until read reports the end, then closes the reader and with
	 * it the stream.
	 */
	private String readStream(InputStream stream, String enc) throws IOException {
		final StringBuilder s = new StringBuilder();
		final InputStreamReader reader = new InputStreamReader(stream, enc);
		final char[] c = new char[5000];
		while (true) {
			final int rd = reader.read(c);
			if (rd <= 0) {
				break;
			}
			s.append(c, 0, rd);
		}
		reader.close();
		return s.toString();
	}

	/**
	 * These values are shared by all instances and are in milliseconds: 8 s to read and 20 s to
	 * connect.
	 */
	private static int readTimeout = 8000;
	private static int connectTimeout = 20000;

	private HttpURLConnection openPostConnection(URL url) throws IOException {
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.connect();
		return conn;
	}
}
