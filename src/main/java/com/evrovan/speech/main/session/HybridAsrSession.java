/*
 * Runs one utterance through an online and an offline recognizer at once and gives the caller a
 * single final outcome. Each audio frame goes to both engines; online listening starts at once,
 * while offline decoding waits for the authentication callback. Final callbacks from both sides
 * meet in four shared fields: the first report is usually cached and the second decides what is
 * delivered, with a non-empty semantic result winning outright. Once resultShown is set, later
 * finals are only logged, while online partial results always pass through.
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
import com.evrovan.speech.listener.SpeechResultListener;
import com.evrovan.speech.listener.SpeechStatusListener;
import com.evrovan.speech.main.AsrEngine;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.offline.sem.OfflineSemJniInterface;
import com.evrovan.speech.control.OnlineAsrEngine;
import com.evrovan.speech.pocketapi.PocketApi;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.OfflineConfigReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HybridAsrSession implements IAuthenticationUserListener,
		SpeechStatusListener, SpeechResultListener, AsrEngine {

	Context context;
	AsrProcessListener listener;
	PocketApi offlineEngine;
	OnlineAsrEngine onlineEngine;

	int needSemantics;

	/**
	 * Set once a final result or error reaches the listener. Only resetState clears it, and only
	 * the constructor calls resetState, so it stays set for the life of the session.
	 */
	boolean resultShown;
	/**
	 * Set by the first offline error, init and authentication failures included. From then on
	 * start skips authentication, stop, cancel and handleVadData leave the offline engine alone,
	 * and online outcomes are delivered without waiting.
	 */
	boolean offlineFinished;
	
	SpeechSemResult cachedResult; // 缓存上一次的result，如果收到error，再发出去
	/**
	 * First undelivered error. An online error kept here is delivered if the offline side then
	 * fails, but offline text arriving instead is delivered in its place; an offline error kept
	 * here is never delivered itself, as the next final from either side replaces it.
	 */
	SpeechError cachedError;

	public HybridAsrSession(Context context, AsrProcessListener listener, int needSemantics, int clearHistory, String cityName,
                            SogouAsrSemEngine sogouAsrSemEngine, String imeiNo,
			String lastIntent, int onlineModelMode, String appId,
			String accessKey, int packetInterval,
			String packageName, boolean needWakeUp, boolean clearApiCache,
			List<String> offlineAsrLabels, List<String[]> offlineNames) {
		if (context == null)
			throw new NullPointerException("null Context");
		if (listener == null)
			throw new NullPointerException("null IAsrSemProcessListener");

		this.context = context;
		this.listener = listener;
		this.needSemantics = needSemantics;

		// Built before the offline setup, so a failed offline setup still leaves online
		// recognition working.
		onlineEngine = new OnlineAsrEngine(context, clearHistory, needSemantics, cityName,
				sogouAsrSemEngine, imeiNo, lastIntent, onlineModelMode, appId,
				accessKey, packetInterval, packageName, needWakeUp);
		onlineEngine.setListener(this);

		resetState();
		// Exactly two entries are expected, model path then pattern path, both relative to
		// external storage; any other count reports -205 and leaves offlineEngine null.
		List<String> config = OfflineConfigReader.readOfflineConfig();
		if (config.size() != 2) {
			onErrorOccurred(new SpeechError(-205, "offline config file not fit"));
		} else {
			String modelPath = config.get(0);
			String offlinePattern = config.get(1);
			LogUtil.log("relative path, pocketmodel:" + modelPath + ",offlineAsrPattern:" + offlinePattern);
			modelPath = Environment.getExternalStorageDirectory() + File.separator + modelPath;
			offlinePattern = Environment.getExternalStorageDirectory() + File.separator + offlinePattern;
			
			offlineEngine = new PocketApi(context, modelPath, offlinePattern,
					offlineAsrLabels, offlineNames);
			offlineEngine.setListener(this);
			// The second branch only runs after engine init succeeds. On a failure initOfflineSem
			// has already reported -206 itself, so this second report changes nothing.
			if (initOfflineEngine(context, clearApiCache) < 0) {
				onErrorOccurred(new SpeechError(-205, "offline asr init failed"));
			} else if (initOfflineSem(offlinePattern, offlineAsrLabels, offlineNames) < 0) {
				onErrorOccurred(new SpeechError(-206,"offline asr init failed"));
			}
		}
	}

	private void resetState() {
		this.resultShown = false;
		this.offlineFinished = false;
		this.cachedResult = null;
		this.cachedError = null;
	}

	/**
	 * Returns 0 when the decoder is ready and -1 otherwise. API init is skipped while isApiInited
	 * is true, unless clearApiCache clears that flag first; the decoder is initialised on every
	 * call.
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
	 * Adds the names before loading the grammar from the pattern path; on failure it reports -206
	 * itself and returns the negative init code.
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

	/**
	 * Online listening starts at once; offline decoding starts only in onAuthenticationSucceed,
	 * and the check is skipped once the offline side has finished, e.g. after an init failure.
	 */
	@Override
	public void start() {
		if (onlineEngine != null) {
			onlineEngine.startListening();
		}

		if (!offlineFinished) {
			AuthenticationManager authManager = AuthenticationManager
					.getInstance(this, context);
			authManager.isAuthenticated(context);
		}
	}

	@Override
	public void stop() {
		if (onlineEngine != null) {
			onlineEngine.stopListening();
		}

		if (!offlineFinished && offlineEngine != null) {
			offlineEngine.stop();
		}
	}

	@Override
	public void cancel() {
		if (onlineEngine != null) {
			onlineEngine.sendControlMessage();
		}
		if (!offlineFinished && offlineEngine != null) {
			offlineEngine.cancel();
		}
	}

	/**
	 * Nulls both engines so later control calls and audio are no-ops; the arbitration fields are
	 * left untouched.
	 */
	@Override
	public void destroy() {
		if (onlineEngine != null) {
			onlineEngine.destroy();
			onlineEngine = null;
		}
		if (offlineEngine != null) {
			offlineEngine.destroy();
			offlineEngine = null;
		}
	}

	/**
	 * The same frame feeds both engines; buffer must be non-null while the offline side is active,
	 * since its length is read.
	 */
	@Override
	public void handleVadData(int vadStatus, short[] buffer) {
		if (onlineEngine != null) {
			onlineEngine.feedAudioData(buffer, vadStatus);
		}
		if (!offlineFinished && offlineEngine != null) {
			offlineEngine.putData(buffer, buffer.length, vadStatus);
		}
	}
	
	@Override
	public void onAuthenticationError(int reasonCode,
			String user) {
		// The offline side cannot run; the refusal takes part in the arbitration like any
		// offline error.
		onErrorOccurred(new SpeechError(reasonCode, user));
	}

	@Override
	public void onAuthenticationSucceed() {
		LogUtil.log("onAuthenticationSucceed");
		if (offlineEngine != null) {
			offlineEngine.start();
		}
	}

	/**
	 * Offline final text. Semantics stay null unless needSemantics is 1 and the text is non-empty.
	 * If nothing is shown yet: non-empty offline semantics win at once; otherwise a cached result
	 * is delivered over this one; otherwise, if an error is pending, this text is delivered
	 * instead; otherwise it is cached. E.g. online caches a result with empty semantics, then
	 * offline parses semantics: the offline result is delivered and the online one dropped.
	 */
	@Override
	public void onTextConfidence(String results, float confidence) {
		LogUtil.log(String.format(
				"onOfflineAsrResult # offlineResult:%s, confidence:%f", results,
				confidence));

		String semantic = null;
		if (needSemantics == 1 && !TextUtils.isEmpty(results)) {
			semantic = OfflineSemJniInterface.obtainSemResultFromText(results);
			LogUtil.log("offline semantics:" + semantic);
		}

		List<String> contents = new ArrayList<String>();
		contents.add(results);
		SpeechSemResult offlineSpeechSemResult = new SpeechSemResult(
				0, 1, "", contents, semantic);

		if (!resultShown) {
			if (!TextUtils.isEmpty(offlineSpeechSemResult.getSemanticResult())) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessAsrResult(offlineSpeechSemResult);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOfflineAsrResult, mSpeechUserListener is null, cannot call onResult");
				}
			} else if (cachedResult != null) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessAsrResult(cachedResult);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOfflineAsrResult, mSpeechUserListener is null, cannot call onResult");
				}
			} else if (cachedError != null) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessAsrResult(offlineSpeechSemResult);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOfflineAsrResult, mSpeechUserListener is null, cannot call onResult");
				}
			} else {
				cachedResult = offlineSpeechSemResult;
			}
		} else {
			LogUtil.log("onOfflineAsrResult # isWholeRessultOrErrorShowed == true, return");
		}
	}

	/**
	 * Offline intermediate ranges are dropped here; only online partials reach the caller.
	 */
	@Override
	public void onRangeUpdate(String range, int begin, int length, float confidence) {
	}

	/**
	 * Handles offline errors, including init failures; only the first offline error counts. It
	 * delivers a cached result or online error in its place, or is cached itself.
	 */
	@Override
	public void onErrorOccurred(SpeechError speechError) {
		LogUtil.loge(String.format("onOfflineAsrError, error detail:%s",
				String.valueOf(speechError)));

		if (offlineFinished) {
			return;
		}
		offlineFinished = true;
		// E.g. online has cached a semantics-less result when offline authentication fails: that
		// result is delivered. If online had failed instead, its error is delivered; if nothing is
		// pending, this error waits for the online side.
		if (!resultShown) {
			if (cachedResult != null) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessAsrResult(cachedResult);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOfflineAsrError, mSpeechUserListener is null, cannot call onResult");
				}
			} else if (cachedError != null) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessError(cachedError);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOfflineAsrError, mSpeechUserListener is null, cannot call Error");
				}
			} else {
				cachedError = speechError;
			}
		} else {
			LogUtil.log("onOfflineAsrError # isWholeRessultOrErrorShowed == true, return");
		}
	}

	@Override
	public void onFinalResult(SpeechSemResult result) {
		LogUtil.loge("final result before parse:" + result);
		if (!resultShown) {
			if (offlineFinished) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessAsrResult(result);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOnlineAsrSemResult, mSpeechUserListener is null, cannot call onResult");
				}
			} else if (!TextUtils.isEmpty(result.getSemanticResult())) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessAsrResult(result);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOnlineAsrSemResult, mSpeechUserListener is null, cannot call onResult");
				}
			} else if (cachedResult != null) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessAsrResult(result);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOnlineAsrSemResult, mSpeechUserListener is null, cannot call onResult");
				}
			} else {
				cachedResult = result;
			}
		} else {
			LogUtil.log("onOnlineAsrSemResult # isWholeRessultOrErrorShowed == true, return");
		}
	}

	@Override
	public void onFailure(SpeechError error) {
		LogUtil.loge(String.format("%s # onOnlineAsrSemError errorcode:%s",
				Integer.valueOf(android.R.attr.tag), String.valueOf(error)));
		if (error == null) {
			return;
		}
		if (!resultShown) {
			if (offlineFinished) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessError(error);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOnlineAsrSemError, mSpeechUserListener is null, cannot call onError");
				}
			} else if (cachedResult != null) {
				resultShown = true;
				if (listener != null) {
					listener.onProcessAsrResult(cachedResult);
				} else {
					LogUtil.loge(" SogouAsrSemEngine # in onOnlineAsrSemError, mSpeechUserListener is null, cannot call onError");
				}
			} else {
				cachedError = error;
			}
		} else {
			LogUtil.log("onOnlineAsrSemError # isWholeRessultOrErrorShowed == true, return");
		}
	}

	/**
	 * Partials pass straight through, even after a final outcome was shown.
	 */
	@Override
	public void onPartialResult(SpeechSemResult result) {
		if(listener!= null){
			listener.onProcessAsrPartResult(result);
		}	
	}

}
