/*
 * Uploads one voice chunk from a pool thread and routes the reply back to the TaskHost handler.
 * run() builds the request URL and opens a POST connection, whose S-COOKIE header comes from
 * host.buildCookie. It then writes the chunk and reads the reply. A parsed RecognitionResult
 * becomes a partial (9), final (6) or error (7) message. Under the host's lock, the chunk number
 * is checked against host.getWantedAbsSequenceNo and advanced, so replies for chunks older than an
 * accepted one are dropped. Failures are retried within separate limits for bad status codes,
 * timeouts and other I/O errors.
 */
package com.evrovan.speech.preprocess;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evrovan.speech.control.TaskHost;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.settings.CustomizeSetting;
import com.evrovan.speech.utils.ErrorFileConfig;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.RecognitionResult;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;

public class HttpRequestTask implements Runnable
{
    private int clearHistory;
    private int needSemantics;
    private String city;
    private String lastIntent;
    private int model;
    private String appId  = "";
    private String accessKey    = "";
    private int readTimeout;
    private TaskHost host;
    private Handler handler;
    /**
     * When true, a 200 reply is not read at all. Both calls in TaskHost pass false.
     */
    @Deprecated
    private boolean skipParse;
    /**
     * Only written to the log.
     */
    private int sendAgainFlag;
    private int voiceLength;
    private byte[] voiceData;
    private String imei;
    private String timestamp;
    /**
     * Chunk number starting at 1, negative for a session's last chunk. The sign changes the read
     * timeout, how the reply is delivered and which parse errors are reported.
     */
    private int sequenceNo;
    private String awakeWord;

    public HttpRequestTask(String appId, String accessKey, String imei, String timestamp, int sequenceNo,
                           int voiceLength, byte[] voiceData, boolean skipParse, TaskHost host,
                           int sendAgainFlag, int clearHistory, int needSemantics, String city, String lastIntent, int model, String awakeWord)
    {
        this.host = host;
        // The handler is read once here, so tasks must be created after TaskHost.run() has set it.
        // A null handler makes every send a no-op.
        this.handler = host.getHandler();
        this.appId = appId;
        this.accessKey = accessKey;
        // Read timeout for every chunk except the last.
        this.readTimeout = host.getReadTimeout();
        this.imei = imei;
        this.timestamp = timestamp;
        this.sequenceNo = sequenceNo;
        this.voiceLength = voiceLength;
        this.voiceData = voiceData;
        this.sendAgainFlag = sendAgainFlag;
        this.skipParse = skipParse;
        this.clearHistory = clearHistory;
        this.needSemantics = needSemantics;
        this.city = city;
        this.lastIntent = lastIntent;
        this.model = model;
        this.awakeWord = awakeWord;
    }

    /**
     * Reads the whole reply in 2600-char blocks until end of stream. Closing the reader also
     * closes the stream.
     */
    private String readStream(InputStream in, String encoding) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        InputStreamReader inputReader = new InputStreamReader(in, encoding);

        char[] buff = new char[2600];
        int length = 0;
        while ((length = inputReader.read(buff)) != -1)
        {
            sb.append(buff, 0, length);
        }
        inputReader.close();

        return sb.toString();
    }

    @Override
    public void run() {
        // A chunk with no length sends nothing and reports nothing.
        if (this.voiceLength > 0) {
            // Two separate counters are kept: retryCounter for non-200 status and timeouts, and
            // ioErrRetryCounter for other I/O errors. Their sum is sent as the rt field.
            int retryCounter = 0;
            int ioErrRetryCounter = 0;
            while (true) {
                try {
                    // Locale.US keeps a dot as the decimal mark in lat and lon. city and awakeword
                    // are URL-encoded, with null becoming empty.
                    String uri = String.format(Locale.US,
                            "http://asr-gateway.example?sequence_no=%d&appid=%s&imei_no=%s&" +
                                "clearHistory=%d&needSemanticsRes=%d&v=%d&city=%s&lat=%f&lon=%f&" +
                                "packageName=%s&lastIntent=%s&model=%d&awakeword=%s",
                            this.sequenceNo, this.appId, this.imei, this.clearHistory,
                            this.needSemantics, 7999, URLEncoder.encode(this.city == null ? "" : this.city, "utf-8"), CustomizeSetting.getLatitude(),
                            CustomizeSetting.getLongitude(), this.host.getPackageName(),
                            this.lastIntent, this.model, URLEncoder.encode(this.awakeWord == null ? "" : this.awakeWord, "utf-8"));
                    LogUtil.log(String.format(Locale.getDefault(),
                            "post uri : %s&sendAgain=%d&retryCounter=%d&voiceLen=%d",
                            uri, this.sendAgainFlag, retryCounter, this.voiceData == null ? 0 : this.voiceData.length));
                    // The connection returns already connected, with the cookie header set.
                    HttpURLConnection con = openConnection(new URL(uri), this.sequenceNo, retryCounter + ioErrRetryCounter);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    if (this.voiceData != null) {
                        wr.write(this.voiceData);
                    }
                    wr.flush();
                    wr.close();
                    int status_code = con.getResponseCode();
                    LogUtil.log("sequenceNo:" + this.sequenceNo + ",statusCode:" + status_code);
                    if (status_code == 200) {
                        if (this.skipParse) {
                            break;
                        }

                        InputStream response = con.getInputStream();
                        String body = readStream(response, "utf-8");
                        LogUtil.log(String.format(Locale.getDefault(), "sn:%d,reply content:%s",
                                this.sequenceNo, body));
                        response.close();
                        con.disconnect();
                        RecognitionResult res = new RecognitionResult();
                        // The final chunk's number is negative, so its absolute value is what is
                        // compared with the wanted number.
                        int absSn = Math.abs(this.sequenceNo);
                        res.parse(body);
                        // A negative status in the reply body is a server error and is reported as
                        // -104 for any chunk.
                        if (res.getStatus() < 0) {                    // 服务端错误
                            sendErrorMessage(-104, String.format(Locale.getDefault(), "sn:%d, http status code :%d",
                                    sequenceNo, res.getStatus()));
                            LogUtil.loge(String.format(Locale.getDefault(), "sn:%d, -104 server error, http status code:%d",
                                    sequenceNo, res.getStatus()) );
                        } else {
                            // The check and the update share the host's lock with its synchronized
                            // getter and setter. Two threads therefore cannot both pass the check
                            // and move the wanted number backwards.
                            synchronized (this.host) {
                                LogUtil.log("sequenceNo:" + absSn + ",myMainProcess.getWantedAbsSequenceNo():" + this.host.getWantedAbsSequenceNo());
                                // Example: chunk 3 replies before chunk 2 while wanted is 1. Chunk
                                // 3 passes and sets wanted to 4, so chunk 2's late reply (2 < 4)
                                // is discarded.
                                if (absSn >= this.host.getWantedAbsSequenceNo()) {   // 是队首则直接返回
                                    // The last chunk's reply is the final result. An empty one
                                    // becomes error -107; otherwise message 6 is posted.
                                    if (this.sequenceNo < 0) {        // 返回结果
                                        if (res.getAmount() <= 0) {   // 长度为0
                                            sendErrorMessage(-107, String.format(Locale.getDefault(), "decode amount:%d",
                                                    res.getAmount()));
                                        } else {
                                            sendResultMessage(this.sequenceNo, res.getBundle(), 6);
                                        }
                                    } else {
                                        // Partial text is posted only for status above 1 with
                                        // content, but every accepted intermediate reply advances
                                        // the wanted number.
                                        if (res.getStatus() > 1 && res.getAmount() > 0) {
                                            sendResultMessage(this.sequenceNo, res.getBundle(), 9);
                                        }
                                        this.host.setWantedAbsSequenceNo(this.sequenceNo + 1); // 以下的直接丢弃
                                    }
                                } else {
                                    LogUtil.loge("absSn =" + absSn + "< myMainProcess.getWantedAbsSequenceNo():" + this.host.getWantedAbsSequenceNo()
                                            + ", discard response");

                                }
                            }
                        }
                        // Every 200 reply that parsed ends the task, whether it was delivered,
                        // discarded or turned into an error.
                        break;
                    } else if ((retryCounter >= 3)) {
                        LogUtil.loge( String.format(Locale.getDefault(),
                                "sn:%d, abnormal status_code=%d, retryCounter=%d ," + "exceeds limit, request will exit!",
                                this.sequenceNo, status_code, retryCounter));
                        if ((this.handler != null) && (this.host != null) && (this.host.isActive())) {
                            Message msg = this.handler.obtainMessage(7);
                            msg.arg1 = -102;
                            msg.obj = "http retry count exceeds HTTP_RETRY_TIMES:" + 3;
                            msg.sendToTarget();
                        }
                        con.disconnect();
                        break;
                    } else {
                        LogUtil.loge( String.format("sn:%d, abnormal status_code=%d, retryCounter=%d, "
                                + "retry counter will ++ , retry later", this.sequenceNo, status_code, retryCounter));
                        con.disconnect();
                        ++retryCounter;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    sendErrorMessage(-104, e.getMessage());
                    LogUtil.loge( String.format(Locale.getDefault(), "sn:%d, MalformedURLException:%s",
                            this.sequenceNo, e.getMessage()) );
                    break;
                } catch (SocketTimeoutException e) {
                    // Timeouts draw on the same counter as status failures. Once that counter has
                    // reached 3, a timeout ends the task with -101.
                    if (retryCounter >= 3) {
                        e.printStackTrace();
                        LogUtil.loge( String.format(Locale.getDefault(),
                                "sn:%d, SocketTimeoutException:%s, retryCounter=%d, exceeds limit, request will quit!!",
                                this.sequenceNo, e.getMessage(), retryCounter));
                        sendErrorMessage(-101, e.getMessage());
                        break;
                    } else {
                        LogUtil.loge( String.format(Locale.getDefault(),
                                "sn:%d, SocketTimeoutException:%s, retryCounter=%d, will retry later",
                                this.sequenceNo, e.getMessage(), retryCounter));
                        ++retryCounter;
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    sendErrorMessage(-112, e.getMessage());
                    LogUtil.loge( String.format(Locale.getDefault(),
                            "sn:%d, ProtocolException:%s", this.sequenceNo, e.getMessage()));
                    break;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    sendErrorMessage(-104, e.getMessage());
                    LogUtil.loge( String.format(Locale.getDefault(), "sn:%d, UnsupportedEncodingException:%s",
                            this.sequenceNo, e.getMessage()));
                    break;
                } catch (IOException e) {
                    // Other I/O errors are retried twice after a 500 ms pause. The third failure
                    // is written to the error log and reported as -113.
                    if (ioErrRetryCounter >= 2) { // IO异常已重试两次，直接失败
                        LogUtil.loge( String.format(Locale.getDefault(),
                                "sn:%d, IOException:%s, ioErrRetryCounter:%d, exceeds limit, request will exit",
                                this.sequenceNo, e.getMessage(), ioErrRetryCounter));
                        e.printStackTrace();
                        ErrorFileConfig.writeErrorLog(ErrorFileConfig.errorLogPath, -113, this.imei, this.timestamp, this.sequenceNo, e);
                        sendErrorMessage(-113, e.getMessage());
                        break;
                    } else { // 等待后重试
                        LogUtil.loge( String.format(Locale.getDefault(),
                                "sn:%d, IOException:%s, ioErrRetryCounter:%d, ioErrRetryCounter will ++ and try again",
                                sequenceNo, e.getMessage(), ioErrRetryCounter));
                        ++ioErrRetryCounter;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            // An interrupt, such as from the pool's shutdownNow, restores the flag
                            // and ends the task without reporting.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.loge( String.format(Locale.getDefault(),
                            "sn:%d, JSONException:%s", this.sequenceNo, e.getMessage()));
                    // An unparsable reply for an intermediate chunk is only logged. Only the last
                    // chunk turns it into error -120.
                    if (this.sequenceNo < 0) { // 只有最后一包才返回这个错误
                        sendErrorMessage(-120, e.getMessage());
                    }
                    break;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    sendErrorMessage(-104, e.getMessage());
                    LogUtil.loge( String.format(Locale.getDefault(), "sn:%d, NumberFormatException:%s",
                            this.sequenceNo, e.getMessage()));
                    break;
                }
            }
        }
    }

    private void sendErrorMessage(int errorCode, String msg)
    {
        LogUtil.log("HandleHttpRequestTask, sendErrorMsg:" + errorCode);
        // Errors are posted only while the host is active, so tasks that finish after the session
        // ended post nothing.
        if ((this.handler != null) && (this.host != null) && (this.host.isActive()))
        {
            Message err = this.handler.obtainMessage(7);
            err.arg1 = errorCode;
            err.obj = msg;
            err.sendToTarget();
        }
    }

    // 打开HTTP连接
    private HttpURLConnection openConnection(URL url, int sequence_no, int retry) throws IOException
    {
        // Redirects and caches are disabled, and the connection is opened before returning so the
        // caller can write the body straight away.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestMethod("POST");
        con.setConnectTimeout(20 * 1000);
        LogUtil.log("readTime:" + this.readTimeout);
        // The last chunk waits for the final result, so it uses a fixed 20 s read timeout instead
        // of the engine's value.
        if (sequence_no < 0) // 最后一包使用固定的读超时
        {
            con.setReadTimeout(20 * 1000);
        } else
        {
            con.setReadTimeout(this.readTimeout);
        }
        con.setUseCaches(false);
        con.setInstanceFollowRedirects(false);

        con.addRequestProperty("Accept-Charset", "GBK");
        // The st timestamp is fixed when the TaskHost is created, so all chunks of one session
        // carry the same value. rt tells the server which retry this is.
        String query = "id=" + this.appId + "&key=" + this.accessKey + "&in=" + this.imei + "&st=" + this.timestamp
                + "&sn=" + sequence_no + "&rt=" + retry + "&vl=" + this.voiceLength + "&nt="
                + this.host.getSessionId() + "&c=" + this.host.getWakeUpFlag() + "&v=" + 7999 +
                "&province=" +
                URLEncoder.encode(this.host.getProvince()) + "&city=" + URLEncoder.encode(this.host.getCity());
        // The access key is masked before logging.
        LogUtil.log("originalCookie:" + query.replace("&key=" + this.accessKey, "&key=***"));
        con.addRequestProperty("S-COOKIE", this.host.buildCookie(query));

        con.connect();
        return con;
    }

    /**
     * 向主线程发消息
     *
     * @param sn
     * @param data
     * @param msgId
     */
    private void sendResultMessage(int sn, Bundle data, int msgId)
    {
        // arg1 carries the chunk number, negative for the final result, and TaskHost orders
        // partial results by it. Nothing is posted once the host is inactive.
        if ((this.handler != null) && (this.host != null) && (this.host.isActive()))
        {
            Message m = this.handler.obtainMessage(msgId);
            m.arg1 = sn; // 作为收发双方的连接标志
            m.obj = new SpeechSemResult(data);
            m.sendToTarget();
        }
    }
}
