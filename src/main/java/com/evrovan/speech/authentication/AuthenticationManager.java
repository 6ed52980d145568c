/*
 * Decides whether the app may use the speech engine, first from a locally stored license and,
 * failing that, from a cloud check. isAuthenticated reports a valid local license at once.
 * Otherwise it queues a CloudAuthenticationQuery on a single-thread executor. That worker calls
 * back onSuccess or onFailure here, on the executor thread, and those callbacks store the license
 * and notify the user listener. The protocol, process and executor are built in the constructor as
 * one chain.
 */
package com.evrovan.speech.authentication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * performs local and cloud authentication and reports the result to the user listener
 */
public class AuthenticationManager implements AutenticationErrorCode, ICloudAuthenticationListener, IAuthenticationSetting {

    final int MSG_ON_CLOUD_AUTHENTICATION_SUC = 1000;
    final String TAG = "AuthenticationManager";
    private final IAuthenticationUserListener mAuthenticationListener;
    private final String mLicensePath;
    private final ICloudAuthenticationProtocol mProtocol;
    private final ICloudAuthenticationProcess mProcess;
    private final CloudAuthenticateExecutor mExecutor;
    private final AuthenticationHandler mHandler;

    private static volatile AuthenticationManager mInstance = null;

    /**
     * Builds a new manager on every call, each with its own executor thread; the static mInstance
     * field is not used.
     */
    public static AuthenticationManager getInstance(IAuthenticationUserListener listener, Context con) {
        return new AuthenticationManager(listener, con);
    }

    /**
     * Null listener or context fails at once; the process is built with one attempt, so the cloud
     * check runs exactly once per query.
     */
    private AuthenticationManager(IAuthenticationUserListener listener, Context con) {
        if (listener == null) {
            throw new NullPointerException("IAuthenticationUserListener is null");
        }
        if (con == null) {
            throw new NullPointerException("empty context in constructor of AuthenticationManager");
        }
        mAuthenticationListener = listener;
        mProtocol = new CloudAuthenticationProtocol();
        mProcess = new CloudAuthenticationProcess(mProtocol, 1);
        mExecutor = new CloudAuthenticateExecutor(mProcess);
        mHandler = new AuthenticationHandler(this);

        // License file under the app's private files directory, written by onSuccess and checked
        // by LicenseUtil.
        mLicensePath = con.getFilesDir() + FILE_SEP + "sogou_speech_authentication";
    }

    private static class AuthenticationHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep the manager alive; messages arriving
         * after it is collected are ignored.
         */
        private WeakReference<AuthenticationManager> weakReference;

        public AuthenticationHandler(AuthenticationManager reference) {
            weakReference = new WeakReference<AuthenticationManager>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            AuthenticationManager ref = weakReference.get();
            if (ref == null) {
                return;
            }
            switch (msg.what) {
            }
        }
    }

    /**
     * local authenticate first
     * if local authentication failed or expired,server athentication will performs
     *
     * @param con
     */
    public void isAuthenticated(Context con) {
        try {
            if (con != null) {
                ArrayList<String> localInfo = LicenseUtil.getAppInfo(con);
                // App info must hold exactly two entries: index 0 is the app id and index 1 the
                // package name, otherwise -100002.
                if (localInfo == null || localInfo.size() != 2) {
                    AuthLogUtil.loge("ERR_OBTAIN_APPID_PACKAGE_NAME");
                    mAuthenticationListener.onAuthenticationError(-100002, "");
                    return;
                } else {
                    // Local check comes first, so a device with a valid license needs no network.
                    if (!LicenseUtil.isLocalLicenseValid(con, localInfo)) {
                        AuthLogUtil.loge("local license not valid");
                        boolean netState = isNetworkAvailable(con);
                        if (!netState) {
                            // No active connection: reports -100001 without queuing any request.
                            mAuthenticationListener.onAuthenticationError(-100001, "");
                        } else {
                            String imeiNo = DeviceUtil.getIdentifier(con);
                            String appid = localInfo.get(0);
                            String packageName = localInfo.get(1);

                            // Only queues the request; the outcome arrives later through onSuccess
                            // or onFailure, and a negative result means the executor was shut
                            // down.
                            int res = mExecutor.getAuthenticateRes(this, new CloudAuthenticationQuery(appid, imeiNo, packageName));
                            if (res < 0) {
                                mAuthenticationListener.onAuthenticationError(-100006, "");
                            }
                        }
                        return;
                    } else {
                        AuthLogUtil.log("local authenticate passed");
                        mAuthenticationListener.onAuthenticationSucceed();
                        return;
                    }
                }
            } else {
                // Thrown inside the try, so a null context ends up reported as -100003 by the
                // catch below.
                throw new NullPointerException("null Context in AuthenticationManager#isNetworkAvailable");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mAuthenticationListener.onAuthenticationError(-100003, "");
        }
    }

    private boolean isNetworkAvailable(Context con) {
        // Connected only if an active network exists and reports itself connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and returns all bytes read.
     */
    private byte[] getBytesFromServer(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[4096];
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }


    /**
     * POST with 10 s connect and 8 s read timeouts, no caching and no redirect following; the
     * connection is opened before being returned.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);
        urlConn.setRequestMethod("POST");
        urlConn.setConnectTimeout(10000);
        urlConn.setReadTimeout(8000);
        urlConn.setUseCaches(false);
        urlConn.setInstanceFollowRedirects(false);
        urlConn.addRequestProperty("Accept-Charset", "GBK");
        urlConn.connect();
        return urlConn;
    }

    @Override
    public void onSuccess(CloudAuthenticationQuery query, int responseCode, byte[] content) {
        AuthLogUtil.log("onSuccess, responseCode:" + responseCode + ",content.len:" + Array.getLength(content));
        try {
            String resContent = EncryptUtil.decrypt(content, true);
            JSONObject jsonObject = new JSONObject(resContent);
            jsonObject.optString("appid");
            jsonObject.optString("package_name");
            // A missing key reads as 0, so a reply without valid_date counts as expired and one
            // without available_times counts as used up.
            long validDate = jsonObject.optLong("valid_date");
            int availableTimes = jsonObject.optInt("available_times");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            long now = System.currentTimeMillis();
            AuthLogUtil.log("validDate:" + simpleDateFormat.format(validDate) + ",now:" + simpleDateFormat.format(System.currentTimeMillis()) + ",avail times:" + availableTimes);
            // -1 means unlimited available times
            if (now <= validDate && (availableTimes == -1 || availableTimes > 0)) {
                // Stores the reply as received, still encrypted, not the decrypted JSON.
                LicenseUtil.writeBytes(content, mLicensePath);
                mAuthenticationListener.onAuthenticationSucceed();
                return;
            } else {
                if (now > validDate) {
                    AuthLogUtil.loge("validate expire");
                }
                if (availableTimes != -1 && availableTimes <= 0) {
                    AuthLogUtil.loge("no more available times");
                }
                mAuthenticationListener.onAuthenticationError(-100007, "");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AuthLogUtil.loge("parse server response exception:" + e.getMessage());
            // Decryption or JSON failures get the same -100007 as a rejected license.
            mAuthenticationListener.onAuthenticationError(-100007, "");
        }
    }

    @Override
    public void onFailure(CloudAuthenticationQuery query, int responseCode, int errorCode, Throwable ex) {
        String msg = "";
        if (ex != null) {
            msg = ex.getMessage();
        }
        AuthLogUtil.log("onFailure, responseCode:" + responseCode + ",errorCode:" + errorCode + "ex:" + msg);
        mAuthenticationListener.onAuthenticationError(errorCode, msg);
    }
}
