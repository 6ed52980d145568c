/*
 * Builds and drives a speech recognition pipeline: an audio source feeds an AudioRecorder, whose
 * buffers go either to audioListener or through an AecProcessor, and each buffer is then posted to
 * the engine's Handler. On that Handler, handleReceiveRawData reports volume and holds audio back
 * until a keyword is spotted. It then passes the audio to the VadTask thread or, with VAD off,
 * straight back as processed data, which handleReceiveVadData gives to the AsrEngine session
 * chosen in createAsrEngine. Results come back through the AsrProcessListener methods and go on to
 * the SpeechUserListener. The engine must be built, then started with startListening, and ended by
 * stopListening, cancelListening or destroy. Queued messages are acted on only while engineWorking
 * holds, and voiceEnd marks the tail of the audio.
 */
package com.evrovan.speech.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.callback.AecCallback;
import com.evrovan.speech.aec.AecProcessor;
import com.evrovan.speech.b.callback.AudioRecordListener;
import com.evrovan.speech.b.recorder.AudioRecorder;
import com.evrovan.speech.b.source.AudioSource;
import com.evrovan.speech.b.source.device.AudioFileSource;
import com.evrovan.speech.b.source.device.ExternalAudioSource;
import com.evrovan.speech.b.source.device.RecorderAudioSource.AudioSourceBuilder;
import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.AsrProcessListener;
import com.evrovan.speech.listener.SpeechUserListener;
import com.evrovan.speech.main.session.HybridAsrSession;
import com.evrovan.speech.main.session.OfflineAsrSession;
import com.evrovan.speech.main.session.OnlineAsrSession;
import com.evrovan.speech.preprocess.NetworkInfoHelper;
import com.evrovan.speech.settings.CustomizeSetting;
import com.evrovan.speech.utils.AudioSaver;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.SogouSpeechUUID;
import com.evrovan.speech.vad.VadTask;
import com.evrovan.speech.vad.WavVadDetector;
import com.evrovan.speech.wakeup.WakeUpManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 内部实现算法模块：AEC，VAD，唤醒，离线ASR，线上ASR ，语义
 * 所有线程状态通过代码中 engineWorking, voiceEnd, rejectVoiceRawData三元组控制
 */
public class SogouAsrSemEngine implements AsrProcessListener {

    final String tag = "SogouAsrSemEngine"; // logcat用

    private boolean isAutoStop;                //自动停止识别开关
    private int clearHistory;               //清楚历史记录
    private int needSemantics;               //是否需要语义
    /**
     * Sample capacity handed to ExternalAudioSource; read only when the source type is EXTERNAL.
     */
    private int externalBufSize;
    private boolean saveAudioFile;
    int onlineModelMode;
    private boolean needWakeUp;
    private AudioSourceType audioSourceType;
    private String audioFilePath;
    private String lastIntent;
    List<String> offlineAsrLabels;
    List<String[]> offlineNames;
    boolean rebuildOfflineModel;

    private Context context;
    /**
     * Set by stopRecord and never cleared in this class; once true, raw sequence numbers turn
     * negative, AEC output is no longer posted and byte input to feedExAudio is ignored.
     */
    private boolean voiceEnd;
    private String netType;
    private int readTimeout;    // socket read 超时时间
    String appId, packageName, accessKey;    // 用户appid
    int micThreshold;
    int wakeupLevel;
    private String imeiNo;        // 设备uuid
    private String startTime;
    /**
     * Assigned 16000 only inside initNetworkInfo, so with a null Context it is still 0 when passed
     * to VadTask.
     */
    int sampleRate;          // 采样率
    private boolean needVad;
    /**
     * True only for the EXTERNAL source type; it gates feedExAudio and the zero buffers pushed by
     * stopRecord and stopListening.
     */
    private boolean isExternalAudio;
    private int packetInterval;    // 发送包的时间阈值，毫秒
    /**
     * sessionIdCounter 累加
     */
    long sessionId;
    private String cityName;
    /**
     * Raised by the first raw buffer handled after voiceEnd; from then on dispatchMessage drops
     * every MSG_RECEIVE_RAW_VOICE, so that buffer is the last raw one processed.
     */
    private boolean rejectVoiceRawData; // 拒绝处理收到的音频数据
    private boolean rejectVoiceSpeexData; // 拒绝处理降噪后的音频数据。
    private boolean needAec;
    private boolean isLeftMic;
    // Message type
    public static final int MSG_READY_FOR_SPEECH = 0x1;
    public static final int MSG_BEGIN_OF_SPEECH = 0x2;
    public static final int MSG_ERROR = 0x3;
    public static final int MSG_RECEIVE_RAW_VOICE = 0x4;
    public static final int MSG_RECEIVE_VAD_PROCESSED_DATA = 0x5;
    public static final int MSG_ON_AEC_END = 0X6;

    AudioSource audioSource;
    AudioRecorder audioRecorder;
    WakeUpManager wakeUpManager;
    boolean initialized = false;
    /**
     * Default is online_offline asrMode
     */
    enum AsrMode {
        /**
         * The numbers in parentheses are the same ints that setAsrMode and the Builder's asrMode
         * accept.
         */
        ONLINE_OFFLINE(1),
        ONLINE(2),
        OFFLINE(100);
        int value;
        AsrMode(int type) {
            value = type;
        }
        AsrMode() {
            this.value = 1;
        }
    }

    public enum AudioSourceType {
        MIC,
        EXTERNAL,
        FILE
    }

    AsrMode asrMode;
    boolean sendingAudio = false;

    // 算法模块
    Handler vadTaskHandler;
    VadTask vadTask;
    AecProcessor aecProcessor;

    /**
     * Holds the engine only through a WeakReference, so queued messages do not keep it reachable;
     * once it is collected, the remaining messages are logged and dropped.
     */
    public static class SogouAsrSemHandler extends Handler {
        WeakReference<SogouAsrSemEngine> mReference;

        SogouAsrSemHandler(SogouAsrSemEngine engine) {
            mReference = new WeakReference<SogouAsrSemEngine>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            SogouAsrSemEngine localEngineRef = mReference.get();
            if (localEngineRef != null) {
                SogouAsrSemEngine.dispatchMessage(msg, localEngineRef);
            } else {
                LogUtil.log("SogouAsrSemEngine # localEngineRef == null, cannot handle local msg:" + msg.what);
            }
        }
    }

    /**
     * 来自Asr引擎和UserListener的消息要在这里汇合
     */
    final SogouAsrSemHandler asrSemMainHandler = new SogouAsrSemHandler(this);

    /**
     * Static, so ids start at 0 and are unique per process across every engine instance; each id
     * keys that engine's AudioSaver session.
     */
    static AtomicLong sessionIdCounter = new AtomicLong();
    private boolean recognizing = false;
    /**
     * Set true by startListening and false by cancelListening and destroy; while false,
     * dispatchMessage discards every queued message, including ones posted before the change.
     */
    private boolean engineWorking; // 语音识别引擎工作状态，该状态为true才能接受录音线程的音频数据
    AsrEngine asrEngine;
    /**
     * Receives recorder callbacks only when AEC is off; with AEC the AecProcessor is registered
     * with the recorder instead, and aecListener plays this role.
     */
    private AudioRecordListener audioListener = new AudioRecordListener() {

        @Override
        public void onAudioDataReceived(int sn, short[] bufferData) {
            // Buffers are posted rather than handled in the callback, so all pipeline state
            // changes happen on the Handler's thread.
            if (engineWorking && asrSemMainHandler != null) {
                asrSemMainHandler.obtainMessage(MSG_RECEIVE_RAW_VOICE, sn, sn, bufferData).sendToTarget();
            }
        }

        @Override
        public void onAudioBegin() {
            SogouAsrSemEngine.this.notifyReadyForSpeech();
        }

        @Override
        public void onAudioPause() {
        }

        @Override
        public void onAudioResume() {
        }

        @Override
        public void onAudioEnd() {
            if (speechUserListener != null) {
                speechUserListener.onAudioRecordReleased();
            }
            // voiceEnd is still false only if no stop was requested, meaning the source ended by
            // itself, as a finished file does; stopListening then closes the run.
            if (!voiceEnd) {
                // auto stop record
                stopListening();
            }
        }

        @Override
        public void onAudioError(int errCode, String errDesc) {
            if (asrSemMainHandler != null) {
                asrSemMainHandler.obtainMessage(MSG_ERROR, errCode, errCode, errDesc).sendToTarget();
            }
        }
    };

    /**
     * AEC模块回调接口
     */
    private AecCallback aecListener = new AecCallback() {

        // AEC failures carry no description, so an empty string is posted as the message text.
        @Override
        public void onError(final int errCode) {
            if (asrSemMainHandler != null) {
                asrSemMainHandler.obtainMessage(MSG_ERROR, errCode, errCode, "").sendToTarget();
            }
        }

        @Override
        public void onAecAudioDataReceived(int globalId, short[] aecAudioData) {
            // Unlike the recorder path, this also checks voiceEnd, so AEC output produced after a
            // stop is never queued.
            if (engineWorking && !voiceEnd && asrSemMainHandler != null) {
                asrSemMainHandler.obtainMessage(MSG_RECEIVE_RAW_VOICE, globalId, globalId, aecAudioData).sendToTarget();
            }
        }

        @Override
        public void onVoiceEnded() {
            if (asrSemMainHandler != null) {
                asrSemMainHandler.obtainMessage(MSG_ON_AEC_END).sendToTarget();
            }
        }
    };

    SpeechUserListener speechUserListener;
    /**
     * Flags the WakeUpManager so that later buffers skip keyword spotting in handleReceiveRawData.
     */
    private void markAwake() {
        if (wakeUpManager != null) {
            wakeUpManager.setIsAwake(true);
        }
    }

    /**
     * Must run on a thread that has a Looper, because asrSemMainHandler uses Handler's no-argument
     * constructor and binds to the constructing thread; every message posted by the callbacks is
     * handled there.
     */
    public SogouAsrSemEngine(Builder builder) {
        speechUserListener = builder.listener;
        context = builder.context;
        isAutoStop = builder.isAutoStop;
        clearHistory = builder.clearHistory;
        needSemantics = builder.needSemantics;
        needWakeUp = builder.needWakeUp;
        needAec = builder.needAec;
        cityName = builder.cityName;
        lastIntent = builder.lastIntent;
        onlineModelMode = builder.onlineModelMode;
        isLeftMic = builder.isLeftMic;
        externalBufSize = builder.externalBufSize;
        saveAudioFile = builder.saveAudioFile;
        offlineAsrLabels = builder.offlineAsrLabels;
        offlineNames = builder.offlineNames;
        rebuildOfflineModel = builder.rebuildOfflineModel;
        audioSourceType = builder.audioSourceType;
        audioFilePath = builder.audioFilePath;
        micThreshold = builder.micThreshold;
        wakeupLevel = builder.wakeupLevel;
        needVad = builder.needVad;
        // Taken before initAudioStat, which opens the AudioSaver session under this id.
        sessionId = sessionIdCounter.getAndIncrement();
        setPacketInterval(builder.sendPacketMode);
        initAudioStat(context, saveAudioFile, sessionId);
        initNetworkInfo(context);    // 首先配置网络数据，用以设置读超时
        setAsrMode(builder.asrmode);
        engineWorking = false;
        // CustomizeSetting and WavVadDetector are set through static setters, so these values are
        // shared by every engine in the process and the most recently built engine's values apply.
        CustomizeSetting.setLatitude(builder.latitude);
        CustomizeSetting.setLongitude(builder.longitude);
        WavVadDetector.setDecibelThreshold(builder.dbPower);
        WavVadDetector.setMaxBeginWaitTime(builder.maxBeginWaitTime);
        WavVadDetector.setMaxEndWaitTime(builder.maxEndWaitTime);
        if(audioSourceType.equals(AudioSourceType.MIC)) {
            AudioSourceBuilder audioSourceBuilder = new AudioSourceBuilder();
            // Stereo capture is requested only when AEC is enabled; otherwise the microphone is
            // read as mono.
            audioSourceBuilder.setChannelConfig(needAec? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
            audioSource = audioSourceBuilder.build();
        } else if(audioSourceType.equals(AudioSourceType.EXTERNAL)) {
            audioSource = new ExternalAudioSource(externalBufSize);
            isExternalAudio = true;
        } else {
            // Any type other than MIC or EXTERNAL reads audioFilePath, which the Builder documents
            // as 16 kHz, 16-bit, mono PCM.
            audioSource = new AudioFileSource(audioFilePath, 16000, 2);
        }
        audioRecorder = new AudioRecorder(audioSource);
        // Only one listener is attached: with AEC the recorder's buffers go to aecProcessor, which
        // reports back through aecListener; without AEC they go to audioListener.
        if(needAec) {
            aecProcessor = new AecProcessor(aecListener, isLeftMic, isAutoStop);
            audioRecorder.addListener(aecProcessor);
        } else {
            audioRecorder.addListener(audioListener);
        }

        // Created after initNetworkInfo, so it gets sampleRate 16000 rather than 0 when a Context
        // is given.
        vadTask = new VadTask(this, sampleRate, isExternalAudio);
        if (needWakeUp) {
            wakeUpManager = WakeUpManager.getInstance(context);
            wakeUpManager.setLevel(wakeupLevel);
            // If the keyword model fails to load, the error is reported and construction ends
            // here, skipping loadAppMetaData and createAsrEngine; asrEngine then stays null, and
            // the later calls check for that.
            if (!wakeUpManager.initKWS()) {
                reportError(new SpeechError(-121, "WakeUpManager init failed"));
                return;
            }
            // Until a keyword is heard, AEC runs in simulate mode with echo handling disabled;
            // handleReceiveRawData reverses both on wake-up.
            if(needAec) {
                aecProcessor.setSimulate(true);
                aecProcessor.disableEcho();
            }
            if(vadTask != null) {
                vadTask.forceSpeechState(); // 唤醒模式下VAD模块全力通过
            }
        }
        // Must come before createAsrEngine, which receives the appId, accessKey and packageName
        // read here.
        loadAppMetaData(context);
        createAsrEngine(context,
                this, needSemantics, clearHistory, cityName, this, imeiNo,
                lastIntent, onlineModelMode, appId, accessKey, packetInterval,
                packageName, needWakeUp, rebuildOfflineModel, offlineAsrLabels, offlineNames);
    }

    /**
     * Picks the session class from asrMode; this engine is passed both as the AsrProcessListener
     * that receives results and as the engine reference. setAsrMode always maps to one of the
     * three modes, so one branch always assigns asrEngine.
     */
    private void createAsrEngine(Context context,
                                 AsrProcessListener listener,
                                 int needSemantics,
                                 int clearHistory,
                                 String cityName,
                                 SogouAsrSemEngine engine,
                                 String imeiNo,
                                 String lastIntent,
                                 int onlineModelMode,
                                 String appId,
                                 String accessKey,
                                 int packetInterval,
                                 String packageName,
                                 boolean needWakeUp,
                                 boolean rebuildOfflineAsrModel,
                                 List<String> offlineAsrLabels,
                                 List<String[]> offlineNames
    ) {
        if(asrMode == AsrMode.ONLINE_OFFLINE) {
            asrEngine = new HybridAsrSession(context,
                    listener, needSemantics, clearHistory, cityName, engine, imeiNo, lastIntent,
                    onlineModelMode, appId, accessKey, packetInterval, packageName, needWakeUp,
                    rebuildOfflineAsrModel, offlineAsrLabels, offlineNames);
        } else if(asrMode == AsrMode.ONLINE) {
            asrEngine = new OnlineAsrSession(context, clearHistory,
                    needSemantics, cityName, engine, imeiNo, lastIntent, onlineModelMode,
                    appId, accessKey, packetInterval, packageName, needWakeUp, listener);
        } else if(asrMode == AsrMode.OFFLINE) {
            // The offline session takes none of the network, credential or wake-up parameters.
            asrEngine = new OfflineAsrSession(context, rebuildOfflineAsrModel, offlineAsrLabels,
                    offlineNames, listener, needSemantics);
        }
    }

    private void initAudioStat(Context context, boolean saveAudioFile, long sessionId) {
        AudioSaver.startSession(context, saveAudioFile, sessionId);
    }

    /**
     * Maps sendPacketMode to milliseconds: 1 gives 1500, 2 gives 300 and 3 gives 3000; any other
     * value leaves packetInterval at its initial 0.
     */
    private void setPacketInterval(int mode) {
        switch (mode) {
            case 1:
                packetInterval = 1500;
                break;
            case 2:
                packetInterval = 300;
                break;
            case 3:
                packetInterval = 3000;
                break;
        }
    }

    /**
     * Unknown values fall back to 1, so asrMode(5) yields ONLINE_OFFLINE; the Builder's own
     * default is 2, which yields ONLINE.
     */
    private void setAsrMode(int mode) {
        LogUtil.log("asrmode:"+mode);
        if (mode != 100
                && mode != 1
                && mode != 2) {
            LogUtil.loge("illegal asr asrMode, use default online_offline asrMode");
            mode = 1;
        }
        switch (mode) {
            case 1:
                asrMode = AsrMode.ONLINE_OFFLINE;
                break;
            case 2:
                asrMode = AsrMode.ONLINE;
                break;
            case 100:
                asrMode = AsrMode.OFFLINE;
                break;
        }
    }

    /**
     * Reads the app id and access key from the application's manifest meta-data. Each missing step
     * logs and returns early, leaving appId, accessKey and packageName null; packageName is set
     * only when the meta-data bundle exists.
     */
    private void loadAppMetaData(Context context) {
        if (context == null) {
            LogUtil.loge(tag + " # context is null, cannot getApplicationMetaData");
            return;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo == null) {
                LogUtil.loge(tag + " # appInfo is null");
                return;
            }
            Bundle appMetaData = appInfo.metaData;
            if (appMetaData == null) {
                LogUtil.loge(tag + " # applicationMetaData is null");
                return;
            }
            appId= appMetaData.getString("com.evrovan.speech.appid");
            accessKey =appMetaData.getString("com.evrovan.speech.accesskey");
            packageName = context.getPackageName();
            LogUtil.log(String.format(tag + " # appid=%s, mPackageName:%s", appId, packageName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化网络信息
     *
     * @param context 上下文
     */
    private void initNetworkInfo(Context context) {
        // With a null Context nothing here is set: netType and imeiNo stay null and sampleRate
        // stays 0.
        if (context != null) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfoHelper networkInfoHelper = new NetworkInfoHelper(telManager, connectManager, context);
            String netType = networkInfoHelper.getNetworkName();
            setNetType(netType);
            setReadTimeout(networkInfoHelper.parseNetworkType(netType));
            sampleRate = 16000;
            imeiNo = SogouSpeechUUID.id(context);
            startTime = String.valueOf(System.currentTimeMillis());
            LogUtil.log(String.format("startTime:%s, imeiNo:%s, sample rate:%d, readTimeout:%d",
                    startTime, imeiNo, sampleRate, readTimeout));
        }
    }

    /**
     * Start listening and processing
     */
    public void startListening() {
        // engineWorking is raised first so that no early callback is dropped, and the recorder
        // starts last so that the AEC and VAD threads and the session are running before any audio
        // arrives. Each call starts new threads for aecProcessor and vadTask.
        engineWorking = true;
        if (aecProcessor != null) {
            new Thread(aecProcessor).start();
        }
        if (vadTask != null) {
            new Thread(vadTask).start();
        }
        if (this.asrEngine != null) {
            this.asrEngine.start();
        }
        if (audioRecorder != null) {
            audioRecorder.start();
        }
    }

    /**
     * Called from user code, from audioListener when the source ends, and through MSG_ON_AEC_END.
     * stopRecord runs first so voiceEnd is set before the session stops; engineWorking stays true,
     * so data already queued is still delivered.
     */
    public void stopListening() {
        LogUtil.log(tag + " # stopListening");
        stopRecord();
        // asrEngine is null only when wake-up initialisation ended the constructor early.
        if (asrEngine == null) {
            return;
        }
        if (speechUserListener != null) {
            speechUserListener.onEndOfSpeech();
        }
        asrEngine.stop();
        if (aecProcessor != null) {
            aecProcessor.stop();
            // Nulling aecProcessor keeps a later MSG_ON_AEC_END or a repeated call from stopping
            // it twice or sending a second end marker.
            aecProcessor = null;
            // While wake-up is enabled but not yet triggered, no audio reached the session, so no
            // end marker is sent.
            if (!needWakeUp || WakeUpManager.getInstance(context).isAwake()) {
                // 320 zero samples (20 ms at 16 kHz) with sequence number -1; dispatchMessage
                // routes them to handleReceiveVadData, which passes the negative number on to
                // asrEngine.handleVadData.
                short[] s = new short[320];
                Message msg = asrSemMainHandler.obtainMessage(MSG_RECEIVE_VAD_PROCESSED_DATA);
                msg.arg1 = -1; // 特殊的sn,用来通知vad线程停止
                msg.obj = s;
                msg.sendToTarget();
            }
        }
        // External input gets one more zero buffer through feedExAudio, after the flagged one
        // stopRecord enqueued; it is accepted only while engineWorking is true.
        if(isExternalAudio) {
            feedExAudio(new short[audioSource.getBufferSize()]);
        }
    }

    /**
     * Unlike stopListening, this sends no end-of-speech callback and no end marker; clearing
     * engineWorking makes dispatchMessage discard every message still queued.
     */
    public void cancelListening() {
        stopRecord();
        if (asrEngine != null) {
            asrEngine.cancel();
        }
        engineWorking = false;
    }

    /**
     * after call destroy, engine cannot be used again
     */
    public void destroy() {
        // Releases the keyword model, the session and the VAD thread, and closes the AudioSaver
        // session for sessionId; clearing engineWorking drops queued messages and stops
        // feedExAudio from enqueuing.
        LogUtil.log(tag + " # destroy()");
        stopRecord();
        AudioSaver.finishSession(context, sessionId);
        if (wakeUpManager != null) {
            // 在这里释放wakeup资源
            wakeUpManager.releaseKWS();
            wakeUpManager = null;
        }
        if (asrEngine != null) {
            asrEngine.destroy();
        }
        if (vadTask != null) {
            vadTask.stop();
            vadTask = null;
        }
        engineWorking = false;
    }

    /**
     * 麦克风音频数据回调
     * Receive voice buffers.
     * @param sn Sequence number. Positive number means the voice is not end. Negative number means stop processing.
     * @param rawdata PCM samples
     */
    private void handleReceiveRawData(int sn, short[] rawdata) {
        LogUtil.log(String.format(Locale.getDefault(), "sae handleReceiveRawData, sn:%d, rawdata.length:%d",
                sn, rawdata.length));
        // Each buffer is saved and reported to the listener with its volume before any wake-up
        // gating, so the listener sees audio even before a keyword is spotted.
        AudioSaver.writeSamples(sessionId, "raw", rawdata);
        // The buffer that first sees voiceEnd is still processed in full; only later
        // MSG_RECEIVE_RAW_VOICE messages are dropped by dispatchMessage.
        if (voiceEnd) {
            // 当用户停止说话后，停止接受后续音频数据
            rejectVoiceRawData = true;
        }
        if (speechUserListener != null) {
            speechUserListener.onRawBufferReceived(rawdata);
            speechUserListener.onVolumeChanged(calcVolume(rawdata));
        }
        // Until wake-up, each buffer goes only to keyword spotting; audio is forwarded only when a
        // keyword is found and the listener, if there is one, accepts it in onWakeUpSuccess.
        if (needWakeUp && wakeUpManager != null && !wakeUpManager.isAwake()) {
            boolean wakeUpOccur = wakeUpManager.startRecognize(sn, rawdata);
            if (wakeUpOccur && (speechUserListener == null || speechUserListener.onWakeUpSuccess(wakeUpManager.getKeyWord()))) {
                // 唤醒成功
                markAwake();
                // The current buffer is replaced by WakeUpManager.getPreVoiceData(), and sequence
                // numbering restarts at 0 for the session.
                rawdata = wakeUpManager.getPreVoiceData();
                if(needAec && aecProcessor != null) {
                    aecProcessor.setSimulate(false); // 恢复原状
                    aecProcessor.enableEcho(); // 唤醒后需要重新开启aec纠错
                }
                sn = 0; // 刚唤醒，sn置为0，表示从头开始发送至引擎
            } else {
                // 未唤醒，直接返回
                return;
            }
        }
        // need_aec sn为sogou内部的aec序列号，vad不使用此信息，为避免vad误认为正常数据，即sn为负时给release信号
        if (needAec && sn < 0 && asrSemMainHandler != null) {
            // A negative AEC sequence number ends the run through MSG_ON_AEC_END, and that buffer
            // is not forwarded.
            asrSemMainHandler.obtainMessage(MSG_ON_AEC_END).sendToTarget();
            LogUtil.log("");
        } else {
            // Without VAD, the buffer loops back to the Handler as already-processed data and goes
            // straight to the session.
            if (!needVad) {
                if (asrSemMainHandler != null) {
                    Message msg = asrSemMainHandler.obtainMessage(MSG_RECEIVE_VAD_PROCESSED_DATA);
                    // After voiceEnd, positive numbers are negated to mark the tail, so sn 57 goes
                    // out as -57; 0, used right after wake-up, stays 0.
                    msg.arg1 = sn > 0 && voiceEnd ? -sn : sn;
                    msg.obj = rawdata;
                    msg.sendToTarget();
                }
            } else if (vadTaskHandler != null && vadTask.isRunning()) {
                Message msg = vadTaskHandler.obtainMessage(0);
                if (sn > 0 && voiceEnd) {
                    msg.arg1 = -sn; // //用户停止说话后，把负值的sn发给vad模块，信号停止vad
                } else {
                    msg.arg1 = sn;
                }
                msg.obj = rawdata;
                msg.sendToTarget();
            } else {
                LogUtil.loge("sae  # vadTaskHandler == null || !mVadTask.isThreadRunning()");
            }
        }
    }

    /**
     * Static so that the Handler reaches the engine only through its weak reference. The
     * engineWorking check comes first, so after cancelListening or destroy no queued message of
     * any type is acted on.
     */
    private static void dispatchMessage(Message msg, SogouAsrSemEngine localEngineRef) {
        if (!localEngineRef.engineWorking) {
            return; // 引擎已经停止工作，不再处理后续的消息
        }
        switch (msg.what) {
            case MSG_RECEIVE_RAW_VOICE: {//获取原始录音数据
                if (!localEngineRef.rejectVoiceRawData && !localEngineRef.rejectVoiceSpeexData) {
                    if (msg.obj != null) {
                        localEngineRef.handleReceiveRawData(msg.arg1, (short[]) msg.obj);
                    }
                } else {
                    LogUtil.log("SogouAsrSemEngine # receeive msg MSG_RECEIVE_RAW_VOICE, "
                            + "rejectVoiceRawData or rejectVoiceSpeexData is true, return directly!");
                }
                break;
            }
            case MSG_RECEIVE_VAD_PROCESSED_DATA: {
                localEngineRef.handleReceiveVadData(msg.arg1, (short[]) msg.obj);
                break;
            }
            // Both the AEC end callback and a negative AEC sequence number arrive here and stop
            // the run.
            case MSG_ON_AEC_END: {
                localEngineRef.stopListening();
                break;
            }
            case MSG_ERROR: {
                localEngineRef.handleGlobalError(msg.arg1, (String) msg.obj);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Takes the mean absolute amplitude and maps it to 20*log10(1 + mean), clamped to 0..100. The
     * mean uses integer division, so a sum of 1005 over 2 samples gives 502. A mean of 1000 gives
     * about 60.0 and full scale 32768 gives about 90.3. Null or empty input gives 0.
     */
    private double calcVolume(short[] data) {
        double volume;
        if (data == null || data.length == 0) {
            volume = 0.0D;
        } else {
            int sum = 0;
            int length = data.length;
            for (short datum : data) {
                sum += Math.abs(datum);
            }
            double avg = sum / length;
            volume = clampVolume(Math.log10(1.0D + avg) * 20.0D);
        }
        return volume;
    }

    private double clampVolume(double d) {
        if (d > 100.0D) {
            d = 100.0D;
        }
        if (d < 0.0D) {
            d = 0.0D;
        }
        return d;
    }

    private void notifyReadyForSpeech() {
        if (speechUserListener != null) {
            speechUserListener.onReadyForSpeech();
        }
    }

    /**
     * Recorder and AEC errors arrive here through MSG_ERROR, while session errors come through
     * onProcessError; both end in reportError.
     */
    private void handleGlobalError(int errCode, String errDesc) {
        reportError(new SpeechError(errCode, errDesc));
    }

    /**
     * Without a listener the error is only logged; nothing here stops the engine.
     */
    private void reportError(SpeechError speechError) {
        String tag = "SogouAsrSemEngine # ";
        LogUtil.loge(tag + "handleGlobalError, errorCode:" + speechError.errorCode + ", errMsg:" + speechError.errorMsg);
        if (speechUserListener != null) {
            speechUserListener.onError(speechError);
        } else {
            LogUtil.loge(tag + "handleGlobalError, speechUserListener is null");
        }
    }

    private void handleReceiveVadData(int sn, short[] data) {
        // Null or empty buffers are skipped, and so is everything once engineWorking is false. The
        // sequence number is passed on unchanged, so a negative value reaches the session as the
        // end signal.
        if (engineWorking && data != null && data.length != 0) {
            AudioSaver.writeSamples(sessionId, "vad", data);
            LogUtil.log(String.format("handleReceiveVadData, sn:%d, vaddata.length:%d", sn, data != null ? data.length : 0));
            if (asrEngine != null) {
                asrEngine.handleVadData(sn, data);
            }
        }
    }

    /**
     * 支持外部音源输入
     */
    public void feedExAudio(short[] audio) {
        // Dropped unless startListening has run and neither cancelListening nor destroy has
        // followed; only an EXTERNAL source enqueues, and other types ignore the call.
        if (!engineWorking || audio == null || audio.length == 0) return;
        if (isExternalAudio && audioSource instanceof ExternalAudioSource) {
            ((ExternalAudioSource) audioSource).enqueue(audio);
        }
    }

    public void feedExAudio(byte[] audio) {
        // Byte input is also ignored once voiceEnd is set, which the short[] overload does not
        // check.
        if(audio == null || audio.length == 0 || isVoiceEnd()) return;
        // Two bytes per sample in native byte order; an odd trailing byte is dropped, so 641 bytes
        // yield 320 samples.
        short[] shortData = new short[audio.length/2];
        ByteBuffer.wrap(audio).order(ByteOrder.nativeOrder()).asShortBuffer().get(shortData);
        feedExAudio(shortData);
    }

    /**
     * AsrListener接口回调
     */
    @Override
    public void onProcessAsrPartResult(SpeechSemResult semresult) {
        // Called by the session built in createAsrEngine, which was given this engine as its
        // AsrProcessListener.
        LogUtil.log("onProcessAsrPartResult : " + semresult);
        if (speechUserListener != null) {
            speechUserListener.onPartResult(semresult);
        }
    }

    @Override
    public void onProcessAsrResult(SpeechSemResult asrresult) {
        LogUtil.log("onProcessAsrResult : " + asrresult);
        if (speechUserListener != null) {
            speechUserListener.onResult(asrresult);
        }
    }

    /**
     * not support for now
     */
    public void onProcessSemResult(Bundle semresult) {
    }

    @Override
    public void onProcessError(SpeechError error) {
        reportError(error);
    }

    /**
     * Writes the samples as native-order 16-bit bytes; a failed write is printed and swallowed,
     * and the stream is neither flushed nor closed here.
     */
    public void saveAudioToFile(short[] data, FileOutputStream fos) {
        if (data == null || data.length == 0 || fos == null) {
            return;
        }
        byte[] byteData = new byte[data.length * 2];
        ByteBuffer.wrap(byteData).order(ByteOrder.nativeOrder()).asShortBuffer().put(data);
        try {
            fos.write(byteData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isVoiceEnd() {
        return voiceEnd;
    }

    /**
     * For external input, a zero-filled buffer of the source's buffer size is also enqueued with
     * the second argument true.
     */
    public void stopRecord() {
        LogUtil.log(tag + " # stopRecord");
        voiceEnd = true; // 用于同步判断语音结束，停止录音和取消录音
        if (audioRecorder != null) {
            audioRecorder.stop();
        }
        if(audioSource != null && isExternalAudio) {
            ((ExternalAudioSource) audioSource).enqueue(new short[audioSource.getBufferSize()], true);
        }
    }

    public boolean isAsrEngineWorking() {
        return engineWorking;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Takes the connection type code, not a timeout: 0 gives 8000 ms, 2 or 3 give 9000 ms, and any
     * other value gives 10000 ms.
     */
    public void setReadTimeout(int connType) {
        switch (connType) {
            case 0:
                readTimeout = 8000;
                break;
            case 2:
            case 3:
                readTimeout = 9000;
                break;
            default:
                readTimeout = 10000;
                break;
        }
    }

    public String getImeiNo() {
        return imeiNo;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isAutoStop() {
        return isAutoStop;
    }

    public Handler getVadTaskHandler() {
        return vadTaskHandler;
    }

    /**
     * Until this is called, handleReceiveRawData with VAD enabled has nowhere to send audio.
     */
    public void setVadTaskHandler(Handler vadTaskHandler) {
        this.vadTaskHandler = vadTaskHandler;
    }

    public SogouAsrSemHandler getAsrSemMainHandler() {
        return asrSemMainHandler;
    }

    /**
     * Collects options on top of defaults; build() runs the full constructor, including keyword
     * model loading and session creation. The default asrmode 2 means online only, and the default
     * sendPacketMode 1 gives a 1500 ms packet interval.
     */
    public static class Builder {

        private final Context context;
        private final SpeechUserListener listener;
        private boolean isAutoStop = true;
        private double maxBeginWaitTime = 5;
        private double maxEndWaitTime = 1;
        private int clearHistory = 0;
        private int needSemantics = 0;
        private boolean useExAudio = false;
        private int externalBufSize = 1024;
        private String cityName = "";
        private double longitude = 116.46;
        private double latitude = 39.92;
        private int asrmode = 2;
        private String lastIntent = "";
        private int httpPacketSize = 1500;
        private int onlineModelMode = 0;
        private boolean needWakeUp = false;
        private boolean needAec = false;
        private boolean isLeftMic = false; // 麦克风位于左边
        private boolean saveAudioFile = false;
        private int sendPacketMode = 1; // 发送网路包节奏
        private boolean rebuildOfflineModel = false;
        private float dbPower = 55.0f;
        private AudioSourceType audioSourceType = AudioSourceType.MIC;
        private String audioFilePath = "";
        private List<String> offlineAsrLabels;
        private List<String[]> offlineNames;
        private int micThreshold = 40;
        private int wakeupLevel = 1;
        private boolean needVad = true;

        public Builder(Context context, SpeechUserListener listener) {
            this.listener = listener;
            this.context = context;
        }

        /**
         * @param isAutoStop 自动断句开关
         * @param maxBeginWaitTime 允许语音开始前最长非语音等待时间
         * @param maxEndWaitTime 允许语音结束到断句间最长非语音等待时间
         */
        public Builder isAutoStop(boolean isAutoStop, double maxBeginWaitTime,
                                  double maxEndWaitTime) {
            // isAutoStop is also handed to AecProcessor when AEC is enabled.
            this.isAutoStop = isAutoStop;
            this.maxBeginWaitTime = maxBeginWaitTime;
            this.maxEndWaitTime = maxEndWaitTime;
            return this;
        }

        /**
         * @param clearHistoryFlg 是否重新开始会话， 0：不清空
         */
        public Builder clearHistory(int clearHistoryFlg) {
            this.clearHistory = clearHistoryFlg;
            return this;
        }

        /**
         * @param needSemantics 是否需要语义处理
         */
        public Builder needSemantics(int needSemantics) {
            this.needSemantics = needSemantics;
            return this;
        }

        /**
         * @param cityName 返回的asr结果是否需要带上城市信息， 如：上海市
         */
        public Builder city(String cityName) {
            this.cityName = cityName;
            return this;
        }

        /**
         * @param longitude 结果若有日期，经度
         * @param latitude 结果若有日期，纬度
         */
        public Builder longitudeAndLatitude(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
            return this;
        }

        /**
         * @param asrMode 1：混合语音识别，2：在线语音识别，100：离线语音识别
         */
        public Builder asrMode(int asrMode) {
            this.asrmode = asrMode;
            return this;
        }


        /**
         * @param lastIntent 通话场景需要,前一句意图(需引擎返回)
         */
        public Builder lastIntent(String lastIntent) {
            this.lastIntent = lastIntent;
            return this;
        }


        /**
         * @param modelMode 在线识别模型模式
         */
        public Builder setOnlineAsrModel(int modelMode) {
            this.onlineModelMode = modelMode;
            return this;
        }

        private void checkModeRange(int modelMode) throws IllegalArgumentException {
            if (modelMode < 0 || modelMode > 1) {
                throw new IllegalArgumentException("illegal model asrMode:" + modelMode);
            }
        }

        /**
         * @param enable true开启语音唤醒，false为关闭， 默认为关闭
         */
        public Builder needWakeUp(boolean enable) {
            // With wake-up on, the constructor forces VAD into speech state and holds audio back
            // from the session until a keyword is spotted.
            this.needWakeUp = enable;
            return this;
        }

        /**
         * @param needAec true开启AEC，false为关闭
         * @param isLeftMic true代表mic在左侧，false代表mic在右侧
         */
        public Builder needAEC(boolean needAec, boolean isLeftMic) {
            // isLeftMic is read only when needAec is true; enabling AEC also switches microphone
            // capture to stereo.
            this.needAec = needAec;
            this.isLeftMic = isLeftMic;
            return this;
        }

        /**
         * @description 内部调用，用户不应该设置参数
         */
        private Builder setHttpPacketSize(int sendPacketSize) {
            this.httpPacketSize = sendPacketSize;
            return this;
        }

        /**保存音频
         * @param saveAudioFile
         */
        public Builder saveAudioFile(boolean saveAudioFile) {
            this.saveAudioFile = saveAudioFile;
            return this;
        }

        /**
         * @param sendPacketMode 发送网路包的最大时间间隔， 可选值：1, 2, 3
         */
        public Builder setSendPacketMode(int sendPacketMode) {
            // Values other than 1, 2 or 3 leave the packet interval at 0.
            this.sendPacketMode = sendPacketMode;
            return this;
        }

        public Builder setOfflineWords(List<String> offlineAsrWords, List<String[]> pinyinArray) {
            this.offlineAsrLabels = offlineAsrWords;
            this.offlineNames = pinyinArray;
            return this;
        }

        /**设置构建离线asr model是否需要重新构建
         * @param needRebuild
         *
         */
        public Builder rebuildOfflineAsrModel(boolean needRebuild) {
            this.rebuildOfflineModel = needRebuild;
            return this;
        }

        /**
         * Becomes WavVadDetector's static decibel threshold.
         */
        public Builder setDBPower(float dbPower) {
            this.dbPower = dbPower;
            return this;
        }

        /**
         * @param audioSourceType 音频输入选择，麦克风，外部， 文件
         * @param externalBufSize audioSourceType如果选择外部, 必须提供此参数，用于java层buf分配
         * @param file pcm文件路径：采样率16000， 16bit，单通道
         */
        public Builder setAudioSourceType(AudioSourceType audioSourceType, int externalBufSize, String file) {
            // externalBufSize matters only for EXTERNAL and file only for FILE; any type other
            // than MIC or EXTERNAL is treated as a file source.
            this.audioSourceType =  audioSourceType;
            this.externalBufSize = externalBufSize;
            this.audioFilePath = file;
            return this;
        }

        public Builder setMicThreshold(int threshold) {
            this.micThreshold = threshold;
            return this;
        }

        /**
         * Passed to WakeUpManager.setLevel only when wake-up is enabled.
         */
        public Builder setWakeUpLevel(int wakeupLevel) {
            this.wakeupLevel = wakeupLevel;
            return this;
        }

        /**
         * With VAD off, buffers bypass VadTask, but the VadTask thread is still created and
         * started.
         */
        public Builder needVad(boolean needVad) {
            this.needVad = needVad;
            return this;
        }

        public SogouAsrSemEngine build() {
            return new SogouAsrSemEngine(this);
        }
    }
}
