/*
 * Sends one authentication request over HTTP and wraps the outcome in a
 * CloudAuthenticationResponse instead of throwing. The app id, package name and device identifier
 * are formatted as a form body, encrypted, and posted. Only a 200 reply is read and counted as
 * success. Other statuses and all exceptions become failure codes.
 */
package com.evrovan.speech.authentication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CloudAuthenticationProtocol implements ICloudAuthenticationProtocol,
        IAuthenticationSetting,AutenticationErrorCode {

    @Override
    public CloudAuthenticationResponse cloudAuthenticate(CloudAuthenticationQuery query) {
        // A null query is the only case that throws instead of returning a failure response.
        if (query == null) {
            throw new NullPointerException("cloud authentication query == null");
        }
        String appid = query.getAppid();
        String packageName = query.getPackageName();
        String imeiNo = query.getImeiNo();

        Exception exception = null;
        // Starts as success and is cleared on a non-200 status or any exception.
        boolean suc = true;
        // Stays -1 on success; callers only read it on failure.
        int errorCode = -1;
        byte[] replyContent = null;
        // Stays -1 if an exception occurs before any status is received.
        int status = -1;

        try {
            URL url = new URL("http://auth.voice-service.example/authen");
            HttpURLConnection urlConnection = openConnection(url);
            // Each value is followed by '&', including the last one.
            String bodyContent = String.format("appid=%s&" + "package_name=%s&" + "imeiNo=%s&", appid, packageName, imeiNo);
            String encryptBody = EncryptUtil.encrypt(bodyContent.getBytes("utf-8"), true);

            AuthLogUtil.log("url:http://auth.voice-service.example/authen,body content:" + bodyContent);
            AuthLogUtil.log("encrypt body content:" + encryptBody);
            DataOutputStream tmpOut = new DataOutputStream(urlConnection.getOutputStream());
            if (bodyContent != null) {
                tmpOut.write(encryptBody.getBytes("UTF-8"));
            }
            tmpOut.flush();
            tmpOut.close();

            // This call sends the written body and waits for the reply, subject to the 8 s read
            // timeout.
            status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream tmpIn = urlConnection.getInputStream();
                replyContent = getBytesFromServer(tmpIn);
                AuthLogUtil.log("reply Content.length:" + replyContent.length);
            } else {
                suc = false;
                // Any status other than 200, including a redirect, since redirects are not
                // followed, fails with -100004.
                errorCode = -100004;
            }
        } catch (Exception e) {
            suc = false;
            // Any exception from building, encrypting, sending or reading gives -100005, with the
            // exception kept for the listener.
            errorCode = -100005;
            exception = e;
        }

        CloudAuthenticationResponse response = new CloudAuthenticationResponse(suc, status, errorCode, exception, replyContent);
        return response;
    }

    /**
     * Opens a POST connection with 10 s connect and 8 s read timeouts, no caching and no redirect
     * following.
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
    /**
     * Collects the whole reply body by reading 4096-byte chunks until the stream ends.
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

}
