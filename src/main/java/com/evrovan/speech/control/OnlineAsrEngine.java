/*
 * Front end for an online recognition session. It checks the credentials and the network, then
 * runs a new TaskHost on its own thread and forwards audio and control to it as messages on the
 * session's Handler. Every forwarding method first checks that the session exists, has a handler
 * and is active, and drops the message otherwise. Code 4 carries a PCM chunk with its sequence
 * number in arg1, code 3 is the control message, and code 8 goes to the old session when a new one
 * starts or the engine is destroyed.
 */
package com.evrovan.speech.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.listener.SpeechResultListener;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.preprocess.NetworkInfoHelper;
import com.evrovan.speech.utils.ErrorFileConfig;
import com.evrovan.speech.utils.LogUtil;

public class OnlineAsrEngine {
    /**
     * Always true, so stack traces and the audio feed logs are printed.
     */
    private final boolean printLogs = true;
    private TaskHost session;
    private SpeechResultListener listener;
    private Handler handler;
    private Context context;
    private ConnectivityManager connectivityManager;
    /**
     * Default value, replaced by the constructor's cityName.
     */
    private String cityName = "北京市";
    /**
     * Never changed here; it is passed to every session alongside cityName.
     */
    private String province = "北京市";
    private double latitude = 0, longitude = 0;
    private int clearHistory, needSemantics;
    SogouAsrSemEngine engine;
    String imeiNo;
    String lastIntent;
    int onlineModelMode;
    int packetInterval;
    boolean needWakeUp;
    private String accessKey;
    private String appId;
    private String packageName;

    public OnlineAsrEngine(Context context, int clearHistory, int needSemantics, String cityName, SogouAsrSemEngine engine, String imeiNo, String lastIntent, int onlineModelMode, String appId, String accessKey,
                           int packetInterval, String packageName, boolean needWakeUp) {
        this.appId = appId;
        this.accessKey = accessKey;
        this.packageName = packageName;
        this.context = context;
        this.cityName = cityName;
        this.clearHistory = clearHistory;
        this.needSemantics = needSemantics;
        this.engine = engine;
        this.imeiNo = imeiNo;
        this.lastIntent = lastIntent;
        this.onlineModelMode = onlineModelMode;
        this.packetInterval = packetInterval;
        this.needWakeUp = needWakeUp;
        String externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The error-file settings are static, so only the first engine to find them unset
        // initializes them from external storage and the package name.
        if (ErrorFileConfig.errorFileDir == null) {
            ErrorFileConfig.init(externalStorageDirectory, context.getPackageName());
        }
        // A toast warns the user if initialization still left no directory.
        if (ErrorFileConfig.errorFileDir == null) {
            Toast.makeText(this.context,
                    "Please set network_audio_err_file_dir", Toast.LENGTH_SHORT).show();
        }
    }

    public SpeechResultListener getListener() {
        return listener;
    }

    public void setListener(SpeechResultListener listener) {
        this.listener = listener;
    }

    /**
     * Resets the session but keeps the reference, so later checks still see it.
     */
    public synchronized void stopListening() {
        LogUtil.log("CoreControl#stopListening()");
        if (session != null) {
            session.reset();
        }
    }


    /**
     * 向会话线程发送控制消息
     */
    public synchronized void sendControlMessage() {
        // Dropped without notice when there is no active session.
        if (session != null && session.getHandler() != null
                && session.isActive()) {
            session.getHandler()
                    .obtainMessage(3).sendToTarget();
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public synchronized void startListening() {

        //鉴权信息不能为空
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(packageName)) {
            listener.onFailure(new SpeechError(-122, "obtain empty appid/accesskey/packagename"));
            return;
        }

        //如果没有网络活动
        if (!NetworkInfoHelper.isNetworkConnected(connectivityManager)) {
            // No session is created while the device is offline.
            listener.onFailure(new SpeechError(-111, "network is not available"));
            return;
        }

        // Each call creates a new session; an earlier session still running is told to quit.
        if (session != null && session.getHandler() != null && session.isActive()) {
            session.getHandler().obtainMessage(8).sendToTarget();
        }
        // The engine passes itself to the session along with the fixed province and the configured
        // city.
        session = new TaskHost(appId, accessKey, this, context, true, province, cityName, clearHistory, needSemantics,
                engine, imeiNo, lastIntent, onlineModelMode, packetInterval, packageName, needWakeUp);
        try {
            new Thread(session).start();
        } catch (IllegalThreadStateException e) {
            if (printLogs) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pending messages, such as queued audio, are removed first so the old session gets code 8
     * without a backlog.
     */
    public synchronized void destroy() {
        if (session != null && session.getHandler() != null
                && session.isActive()) {
            session.getHandler().removeCallbacksAndMessages(null);
            session.getHandler().obtainMessage(8)
                    .sendToTarget();
        }
        // Clearing these makes later feeds and control messages drop, and startListening would
        // fail on the null listener until setListener is called again.
        session = null;
        handler = null;
        listener = null;
    }

    // 传入short格式的音频数据
    public synchronized void feedAudioData(short[] pcmdata, int sn) {
        // Null or empty chunks are ignored.
        if (pcmdata == null || pcmdata.length == 0) {
            return;
        }
        if (session != null && session.getHandler() != null
                && session.isActive()) {
            if (printLogs) {
                LogUtil.log(String.format("CoreControl#feedInnerAudioData, innerSn:%d, len:%d",
                        sn,
                        pcmdata != null ? pcmdata.length : 0));
            }
            // The array itself travels in the message, with the sequence number in arg1 and -1 in
            // arg2, so the caller should not reuse it after feeding.
            Message msg = session.getHandler().obtainMessage(4, sn, -1, pcmdata);
            msg.sendToTarget();
        } else {
            if (printLogs) {
                // Chunks fed while no session is active are dropped, and only this log line
                // records it.
                LogUtil.loge("CoreControl # feedInnerAudioData returns cause mp == null || mp.getmLocalHandler() == null ||  mp.isThreadRunning() == false");
            }
        }
    }
}
