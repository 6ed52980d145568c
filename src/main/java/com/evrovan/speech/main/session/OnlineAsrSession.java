/*
 * Wraps the online engine for online-only recognition: control calls and audio frames go to it,
 * and its partial results, final results and failures are passed to the caller unchanged.
 */
package com.evrovan.speech.main.session;

import android.content.Context;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.AsrProcessListener;
import com.evrovan.speech.listener.SpeechResultListener;
import com.evrovan.speech.main.AsrEngine;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.control.OnlineAsrEngine;

/**
 * 纯在线识别
 *
 */
public class OnlineAsrSession implements SpeechResultListener, AsrEngine{

	AsrProcessListener listener;

	OnlineAsrEngine onlineEngine;

	
	public OnlineAsrSession(Context context,int clearHistory, int needSemantics,
			String cityName, SogouAsrSemEngine sogouAsrSemEngine,
			String imeiNo, String lastIntent, int onlineModelMode, String appId,
			String accessKey, int packetInterval,
			String packageName, boolean needWakeUp,AsrProcessListener listener) {
		// The Context is only checked and handed to the engine; the session does not keep it.
		if (context == null)
			throw new NullPointerException("null Context");
		if (listener == null)
			throw new NullPointerException("null IAsrSemProcessListener");

		this.listener = listener;

		onlineEngine = new OnlineAsrEngine(context, clearHistory, needSemantics, cityName,
				sogouAsrSemEngine, imeiNo, lastIntent, onlineModelMode, appId,
				accessKey, packetInterval, packageName, needWakeUp);
		onlineEngine.setListener(this);
	}

	@Override
	public void start() {
		if(onlineEngine!= null){
			onlineEngine.startListening();
		}
	}

	@Override
	public void stop() {
		if(onlineEngine!= null){
			onlineEngine.stopListening();
		}	
	}

	/**
	 * Cancelling sends the engine's control message instead of stopping listening.
	 */
	@Override
	public void cancel() {
		
		if(onlineEngine!= null){
			onlineEngine.sendControlMessage();
		}
	}

	/**
	 * The engine is nulled after destroy, so every later call is a no-op.
	 */
	@Override
	public void destroy() {
		if(onlineEngine!= null){
			onlineEngine.destroy();
			onlineEngine = null;
		}	
	}

	@Override
	public void handleVadData(int vadStatus, short[] buffer) {
		if(onlineEngine!= null){
			onlineEngine.feedAudioData(buffer, vadStatus);
		}	
	}

	/**
	 * Each final result is delivered as soon as it arrives; nothing is cached.
	 */
	@Override
	public void onFinalResult(SpeechSemResult result) {
		if(listener!= null){
			listener.onProcessAsrResult(result);
		}	
	}

	/**
	 * Errors go to the caller unfiltered, null included.
	 */
	@Override
	public void onFailure(SpeechError error) {
		if(listener!= null){
			listener.onProcessError(error);
		}	
	}

	@Override
	public void onPartialResult(SpeechSemResult result) {
		if(listener!= null){
			listener.onProcessAsrPartResult(result);
		}	
	}

}
