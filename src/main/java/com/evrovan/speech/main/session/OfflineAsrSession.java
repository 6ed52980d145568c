/*
 * Runs offline-only recognition: audio goes straight to the local decoder once authentication
 * succeeds, and every text, range update and error is forwarded to the caller as it arrives, with
 * no arbitration. Setup reads the two-entry config, initialises the decoder and then the semantic
 * engine, and reports each failure to the listener.
 */
package com.evrovan.speech.main.session;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.evrovan.speech.authentication.AuthenticationManager;
import com.evrovan.speech.authentication.IAuthenticationUserListener;
import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.AsrProcessListener;
import com.evrovan.speech.listener.SpeechStatusListener;
import com.evrovan.speech.main.AsrEngine;
import com.evrovan.speech.offline.sem.OfflineSemJniInterface;
import com.evrovan.speech.pocketapi.PocketApi;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.OfflineConfigReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 纯离线识别
 * 
 *
 */
public class OfflineAsrSession implements IAuthenticationUserListener,
		SpeechStatusListener, AsrEngine {

	Context context;
	AsrProcessListener listener;

	PocketApi offlineEngine;
	int needSemantics;

	public OfflineAsrSession(Context context, boolean clearApiCache,
			List<String> offlineAsrLabels, List<String[]> offlineNames,
			AsrProcessListener listener, int needSemantics) {

		if (context == null)
			throw new NullPointerException("null Context");
		if (listener == null)
			throw new NullPointerException("null IAsrSemProcessListener");

		this.context = context;
		// The listener is assigned before the config is read so that the errors reported below
		// reach it.
		this.listener = listener;

		this.needSemantics = needSemantics;

		String modelPath;
		String offlinePattern;

		// A config without exactly two entries is reported as -205 and then aborts construction
		// with IllegalArgumentException, so the caller gets both the error callback and the
		// exception.
		List<String> config = OfflineConfigReader.readOfflineConfig();
		if (config.size() != 2) {
			onErrorOccurred(new SpeechError(-205, "offline config file not found"));
			throw new IllegalArgumentException("offline config file not found!");
		} else {
			modelPath = config.get(0);
			offlinePattern = config.get(1);
		}
		LogUtil.log("relative path, pocketmodel:" + modelPath + ",offlineAsrPattern:" + offlinePattern);
		// Both paths are relative to external storage; the pattern path also serves as the
		// semantic grammar file.
		modelPath = Environment.getExternalStorageDirectory() + File.separator + modelPath;
		offlinePattern = Environment.getExternalStorageDirectory() + File.separator + offlinePattern;

		offlineEngine = new PocketApi(context, modelPath, offlinePattern,
				offlineAsrLabels, offlineNames);
		offlineEngine.setListener(this);
		if (initOfflineEngine(context, clearApiCache) < 0) {
			onErrorOccurred( new SpeechError(-205, "offline asr init failed"));
		} else if (initOfflineSem(offlinePattern, offlineAsrLabels, offlineNames) < 0) {
			onErrorOccurred( new SpeechError(-206, "offline asr init failed"));
		}
	}

	/**
	 * Returns 0 when the decoder is ready and -1 when API or decoder init fails; clearApiCache
	 * forces the API init to run again.
	 */
	private int initOfflineEngine(Context context, boolean clearApiCache) {
		int ret = -1;
		LogUtil.log("initOfflieAsrEngine");
		if (clearApiCache) {
			offlineEngine.clearApiInited();
		}
		if (!offlineEngine.isApiInited()) {
			if (offlineEngine.initApi() < 0) {
				LogUtil.loge("PocketAPI # initAPI() failed");
				return ret;
			}
		}
		if (offlineEngine.initDecoder() < 0) {
			LogUtil.loge("Failed to init Offline Decoder");
			return ret;
		} else {
			ret = 0;
		}

		return ret;
	}

	/**
	 * Adds the names before loading the grammar; on failure it reports -206 itself and returns the
	 * negative init code.
	 */
	private int initOfflineSem(String fileModelPath, List<String> offlineAsrLabels,
			List<String[]> offlineNames) {
		int ret = -1;
		OfflineSemJniInterface.addNamesToOfflineSem(offlineAsrLabels, offlineNames);
		if ((ret = OfflineSemJniInterface.initOfflineSemEngine(fileModelPath)) < 0) {
			onErrorOccurred(new SpeechError(-206,
					"offline sem init failed, gram file not found"));
		} else {
			ret = 0;
		}

		return ret;
	}

	@Override
	public void start() {
		AuthenticationManager authManager = AuthenticationManager.getInstance(
				this, context);
		authManager.isAuthenticated(context);
	}

	@Override
	public void stop() {
		if (offlineEngine != null) {
			offlineEngine.stop();
		}

	}

	@Override
	public void cancel() {
		if (offlineEngine != null) {
			offlineEngine.cancel();
		}
	}

	@Override
	public void destroy() {
		if (offlineEngine != null) {
			offlineEngine.destroy();
			offlineEngine = null;
		}
	}

	@Override
	public void handleVadData(int vadStatus, short[] buffer) {
		if (offlineEngine != null) {
			offlineEngine.putData(buffer, buffer.length, vadStatus);
		}
	}

	@Override
	public void onAuthenticationError(int reasonCode,
			String user) {

		// A refused authentication goes to the caller as an error whose code and message come from
		// the callback.
		if (listener != null) {
			SpeechError error = new SpeechError(reasonCode, user);
			listener.onProcessError(error);
		}

	}

	@Override
	public void onAuthenticationSucceed() {
		LogUtil.log("onAuthenticationSucceed");
		if (offlineEngine != null) {
			offlineEngine.start();
		}
	}

	@Override
	public void onTextConfidence(String results, float confidence) {
		LogUtil.log("onOfflineAsrResult, res:" + results + ",mNeedSemantics:"
				+ needSemantics);

		String semantic = "";
		if (needSemantics == 1 && !TextUtils.isEmpty(results)) {
			semantic = OfflineSemJniInterface.obtainSemResultFromText(results);
			LogUtil.log("offline semantics:" + semantic);
		}

		List<String> contents = new ArrayList<String>();
		contents.add(results);
		SpeechSemResult offlineSpeechSemResult = new SpeechSemResult(
				2, 1, "", contents, semantic);

		if (listener != null) {
			listener.onProcessAsrResult(offlineSpeechSemResult);
		}

	}

	/**
	 * Range updates are treated as final text: each one is re-sent through onTextConfidence with
	 * the range as the result, so one utterance can produce several results.
	 */
	@Override
	public void onRangeUpdate(String range, int begin, int length, float confidence) {
		onTextConfidence(range, confidence);
	}

	@Override
	public void onErrorOccurred(SpeechError speechError) {
		if (listener != null) {
			listener.onProcessError(speechError);
		}
	}
}
