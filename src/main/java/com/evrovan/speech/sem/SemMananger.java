/*
 * Public entry point for semantic queries. Its Builder collects the listener, context, city,
 * coordinates, history flag and last intent, and the constructor reads device and manifest values
 * once. Each queryOnlineSemRes call checks the text and the network, builds an HttpSemTransport
 * with a single-attempt RetryingSemQueryExecutor, and hands the query to a lazily created
 * AsyncSemQueryRunner. The manager is itself the SemResultListener, so results from the background
 * thread come back through onSuccess and onFailure and are forwarded to the SemUserListener.
 */
package com.evrovan.speech.sem;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.speech.entity.SemResult;
import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.listener.SemUserListener;
import com.evrovan.speech.preprocess.NetworkInfoHelper;
import com.evrovan.speech.settings.CustomizeSetting;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.SogouSpeechUUID;

/**
 *语义分析类
 */
public class SemMananger implements SemResultListener {
    private  String netType;
    private  int readTimeout;
    private  volatile AsyncSemQueryRunner queryRunner;
    private String imeiNo;
    private String startTime;
    private SemUserListener listener;
    private Context context;
    String appId;
    String accessKey;
    String packageName;
    private int clearHistory;
    private String cityName;
    private String lastIntent;

    /**
     * The coordinates go to CustomizeSetting rather than into fields; HttpSemTransport reads them
     * back from there when it builds each request.
     */
    public SemMananger(Builder builder){
        this.listener=builder.listener;
        this.context=builder.context;
        this.clearHistory=builder.clearHistory;
        this.cityName=builder.cityName;
        this.lastIntent=builder.lastIntent;
        initNetworkInfo(context);
        CustomizeSetting.setLatitude(builder.latitude);
        CustomizeSetting.setLongitude(builder.longitude);
        readAppMetaData(context);
    }

    /**
     * 构造实例
     */
    public static class Builder{
        /**
         * These defaults apply when a setter is not called: history flag 1, a preset city and
         * coordinates, and an empty last intent.
         */
        private final SemUserListener listener;
        private final Context context;
        private int clearHistory=1;
        private String cityName="北京";
        private double longitude=116.46;
        private double latitude=39.92;
        private String lastIntent="";
        public Builder(Context context, SemUserListener userListener){
            // Only the context is required; the listener is stored as given.
            if (context == null) {
                throw new IllegalArgumentException("null context");
            }
            this.listener=userListener;
            this.context=context;
        }
        /**
         * 清除历史记录
         */
        public Builder clearHistory(int clearHistory){
            this.clearHistory=clearHistory;
            return this;
        }

        /**
         * 设置城市
         */
        public Builder city(String city){
            this.cityName=city;
            return this;
        }
        public Builder longitudeAndLatitude(double longitude,double latitude){
            this.longitude=longitude;
            this.latitude=latitude;
            return this;
        }

        /**
         * 设置上一个意图
         */
        public Builder lastIntent(String lastIntent){
            this.lastIntent=lastIntent;
            return this;
        }

        /**
         * 构造语义分析实例
         */
        public SemMananger build(){
            return  new SemMananger(this);
        }
    }

    /**
     * 语义查询
     */
    public void queryOnlineSemRes(String query){
        // Empty or null text is only logged, and the listener gets no callback.
        if (TextUtils.isEmpty(query)) {
            LogUtil.loge("SogouAsrSemEngine # empty query text, return");
        } else if (!NetworkInfoHelper.isNetworkConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            listener.onSemError(new SpeechError(-111,
                    "network is not available"));
        } else {
            SemTransport requester = new HttpSemTransport("http://open.speech.evrovan.com/opensem",context,appId,accessKey,cityName,clearHistory,packageName,imeiNo,startTime,lastIntent);
            // A maximum retry count of 1 means each failed request goes to onFailure without a
            // second attempt.
            SemQueryExecutor queryExecutor=new RetryingSemQueryExecutor(requester,1);
            // The runner is created on the first call and then reused, so every later query runs
            // on the same single worker. submit blocks the caller while one query runs and another
            // is already waiting.
            if (queryRunner == null) {
                queryRunner = new AsyncSemQueryRunner(queryExecutor);
            }
            queryRunner.submit(this,query);
        }
    }


    /**
     * Runs once at construction. startTime is fixed then and sent unchanged with every request
     * this instance makes, and readTimeout is derived from the network type that NetworkInfoHelper
     * reports.
     */
    private void initNetworkInfo(Context context){
        if (context != null) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfoHelper networkInfoHelper = new NetworkInfoHelper(telManager, connectManager, context);
            String netType = networkInfoHelper.getNetworkName();
            setNetType(netType);
            setReadTimeout(networkInfoHelper.parseNetworkType(netType));
            imeiNo = SogouSpeechUUID.id(context);
            startTime = String.valueOf(System.currentTimeMillis());
            LogUtil.log(String.format("startTime:%s, imeiNo:%s, readTimeout:%d", startTime, imeiNo, readTimeout));
        }
    }


    /**
     * appId and accessKey come from the application's manifest meta-data. If the info or the
     * bundle is missing, they and packageName stay null, and the request string then carries the
     * text null.
     */
    private void readAppMetaData(Context context)
    {
        if (context == null)
        {
            LogUtil.loge("CoreControl # context is null, cannot getApplicationMetaData");
        } else
        {
            try
            {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo == null)
                {
                    LogUtil.loge("CoreControl # appInfo is null");
                    return;
                }
                Bundle applicationMetaData = appInfo.metaData;
                if (applicationMetaData == null)
                {
                    LogUtil.loge("CoreControl # applicationMetaData is null");
                    return;
                }
                this.appId = applicationMetaData.getString("com.evrovan.speech.appid");
                this.accessKey = applicationMetaData.getString("com.evrovan.speech.accesskey");
                packageName = context.getPackageName();
                // The key is masked as *** in the log unless it is empty.
                LogUtil.log(String.format("CoreControl # appid=%s, accesskey=%s, mPackageName:%s", this.appId,
                        TextUtils.isEmpty(this.accessKey) ? this.accessKey : "***", packageName));
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void setNetType(String netType){
        this.netType=netType;
    }

    /**
     * Maps the parsed connection type to a read timeout in ms: 0 gives 8000, 2 or 3 give 9000, and
     * anything else, e.g. 1, gives 10000.
     */
    private void setReadTimeout(int connType){
        switch (connType){
            case 0:
                readTimeout=8000;
                break;
            case 2:
            case 3:
                readTimeout=9000;
                break;
            default:
                readTimeout=10000;
        }
    }


    /**
     * Always returns true, so RetryingSemQueryExecutor never repeats a request that returned 200.
     * A failure while building the SemResult or inside the user callback is reported as error -1
     * with the exception's message.
     */
    @Override
    public boolean onSuccess(OnlineSemQuery query, int responseCode, String content) {
        try {
            SemResult result=new SemResult(query.getInput(),responseCode,content);
            listener.onSemResult(result);
        }catch (Exception e){
            listener.onSemError(new SpeechError(-1,e.getMessage()));
        }

        return true;
    }

    @Override
    public void onFailure(OnlineSemQuery query, int responseCode, int errorCode, Exception exception) {
        try{
            SpeechError error=new SpeechError(errorCode,exception==null?"":exception.getMessage());
            listener.onSemError(error);
        }catch (Exception e){

        }
    }

    /**
     * Returning false never cuts retries short; the retry count alone decides when onFailure is
     * called.
     */
    @Override
    public boolean onReportError(OnlineSemQuery query, int retryCount, int responseCode, int errorCode, Exception exception) {
        return false;
    }
}
