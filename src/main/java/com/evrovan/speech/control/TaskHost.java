/*
 * Runs one recognition session on its own Looper thread. run() creates the handler, gives it to
 * the engine core and the preprocessing worker, and posts message 0 to start the worker thread.
 * Raw voice (message 4) is forwarded to the worker through callbackHandler. Encoded voice (message
 * 5) is cut into chunkSize pieces, and each piece is uploaded by an HttpRequestTask on an 8-thread
 * pool. Those tasks post partial (9), final (6), error (7) or no-result (10) messages back, which
 * are passed to the core's listener. Final outcomes and cancel (3) lead to message 8, which tears
 * the session down and quits the looper.
 */
package com.evrovan.speech.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.preprocess.HttpRequestTask;
import com.evrovan.speech.preprocess.PreprocessTask;
import com.evrovan.speech.utils.DeviceInfo;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.wakeup.WakeUpManager;
import com.sohu.inputmethod.voice.encrypt.EncryptIMEInterface;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskHost implements Runnable
{
	private OnlineAsrEngine core = null;

	private int clearHistory;
	private int  needSemantics;
    private String imeiNo;
	private String lastIntent;
	private int    onlineModelMode;
	private int    pendingCount        = 0; // 正在请求网络的个数
	private int    pendingSnCount      = 0;
	/**
	 * Smallest absolute chunk number whose reply is still accepted. HttpRequestTask reads and
	 * advances it while holding this object's lock.
	 */
	private int    wantedAbsSequenceNo = -1;// 希望得到的队首（最小的sn）
	/**
	 * Chunk number of the last partial result passed on. handleReceivePartResults drops any
	 * partial result with a smaller number.
	 */
	private int    mostRecentSn        = -1;// 最近处理的sn
	private int    wakeUpFlag;

	private String sessionId;
	/**
	 * Count of chunks handed to HttpRequestTask so far. It doubles as the latest chunk's sequence
	 * number, which is negated for the last chunk.
	 */
	private int chunkIndex = 0;

	private Handler handler;
	private ExecutorService executor = null;
	private Handler callbackHandler = null;
	/**
	 * Cleared by cancel and abort so that final results (message 6) are ignored. Partial results
	 * are not gated by it.
	 */
	private boolean	listening = false;// 是否接收识别结果
	/**
	 * Set when run() starts and cleared by message 8. While it is false, dispatchMessage drops
	 * every message and HttpRequestTask posts nothing.
	 */
	private boolean active = false;
	private PreprocessTask worker;

	/**
	 * Set once the last chunk is queued or the session is aborted. After that, voice messages 4
	 * and 5 are ignored.
	 */
	private boolean rejectVoice = false;
	/**
	 * Output area of the encryptor. encryptParams keeps only as many bytes as the encryptor
	 * reports.
	 */
	private byte encryptBuffer[] = new byte[1025];
	private String cookie;
	private String appId = "";
	private String accessKey  = "";
	private String province      = "北京市";
	private String city  = "北京市";
	private Context context;
	private String deviceInfo;
	private SogouAsrSemEngine engine;
	private String packageName;

	public TaskHost(String appId, String accessKey, OnlineAsrEngine core, Context context, boolean isOpenWakeUp, String province, String city, int clearHistory, int  needSemantics, SogouAsrSemEngine engine, String imeiNo,String lastIntent, int onlineModelMode, int chunkDuration, String packageName, boolean needWakeUp)
	{
		this.appId = appId;
		this.accessKey = accessKey;
		this.core = core;
		this.context = context;
		this.province = province;
		this.city = city;
		this.clearHistory = clearHistory;
		this.needSemantics = needSemantics;
		// Both counters start at 1 because the first chunk number chunkIndex produces is 1.
		this.wantedAbsSequenceNo = 1;
		this.mostRecentSn = 1;			// 从1开始，而不是从0
		this.wakeUpFlag   = isOpenWakeUp ? 1 : 0;
        this.imeiNo = imeiNo;
		this.lastIntent   = lastIntent;
        this.onlineModelMode = onlineModelMode;
		// This must run before buffer is allocated below, because buffer is sized from chunkSize.
		// A zero duration skips the call, and a rejected one returns -1 unchecked, so 3000 and 30
		// chunks remain.
		if (chunkDuration != 0) {
			setChunkDuration(chunkDuration);
		}
		this.needWakeUp        = needWakeUp;
		initWorkers();
		// 时间戳
		requestTimestamp = String.valueOf(System.currentTimeMillis());
		// 当前缓冲区未填满数据量
		bufferedBytes = 0;
		// 当前缓冲区数据
		buffer = new byte[chunkSize];
		Arrays.fill(buffer, (byte) 0);
		// sn号恢复到初始值
		chunkIndex = 0;
		this.active = false;
		// 请求个数
		this.pendingCount = 0;

		// Device details become a query string once here and are prefixed to every cookie in
		// encryptParams.
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		this.deviceInfo = DeviceInfo.buildQueryString(this.context, tm);
		this.mEncrypt   = EncryptIMEInterface.getInterface();
		this.engine     = engine;
		this.packageName = packageName;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getPendingSnCount() {
		return pendingSnCount;
	}

	public int getReadTimeout() {
		return engine.getReadTimeout();
	}
	/**
	 * Synchronized on this object, the same lock HttpRequestTask holds while comparing and
	 * advancing the value.
	 */
	public synchronized int getWantedAbsSequenceNo()
	{
		return wantedAbsSequenceNo;
	}

	public synchronized void setWantedAbsSequenceNo(int abs)
	{
		wantedAbsSequenceNo = abs;
	}

	public int getWakeUpFlag() {
		return wakeUpFlag;
	}

	/**
	 * Uploads run concurrently on the 8 pool threads, so their replies can arrive out of order.
	 */
	private void initWorkers()
	{
		worker = new PreprocessTask(this, engine);
		executor = Executors.newFixedThreadPool(8);
	}

	/**
	 * Reached only through message 8. shutdownNow interrupts uploads still running on the pool.
	 */
	private void destroy()
	{
		LogUtil.log("MainProcess#destroy()");
		if (worker != null)
		{
			abortPendingRequests();
			worker = null;
		}
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}

		if (mEncrypt != null)
		{
			mEncrypt.destroy();
		}
	}

	public Handler getHandler()
	{
		return handler;
	}

	/**
	 * Must run on a thread of its own, because Looper.loop() blocks until message 8 calls quit.
	 * Message 0 is posted before loop(), so it is the first message handled.
	 */
	@Override
	public void run()
	{
		listening = true;
		active = true;
		Looper.prepare();  // 必须在非ui线程调用使用(使用默认的ThreadLocal机制在Looper中创建MessageQueue)

		handler = new Handler(Looper.myLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				try
				{
					// Exceptions from one message are printed and swallowed so the loop keeps
					// serving later messages.
					TaskHost.this.dispatchMessage(msg);
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		};
		core.setHandler(handler);
		worker.setOutputHandler(handler);
		handler.obtainMessage(0).sendToTarget(); // 开始识别
		Looper.loop();
	}

	private void dispatchMessage(Message msg)
	{
		// Messages still queued after message 8 cleared active are dropped.
		if (!active){
			return;
		}
		switch (msg.what)
		{
		case 0: // 开始识别
			handleStart();
			break;
		case 3: // 取消
			handleCancelListen();
			break;
		case 4: // 当前msg.obj为原始语音数据，msg.arg1为最后一包语音的序号
			if (rejectVoice)
			{
				LogUtil.loge("MainProcess # receeive msg MSG_RECEIVE_RAW_VOICE, rejectVoiceSpeexData is true, return directly!");
				return;
			}
			if (msg.obj != null)
			{
				sendShortVoiceData(msg.arg1, (short[]) msg.obj); // msg.arg1是帧值
			}
			break;
		case 5: // 当前msg.obj为一段speex格式的语音数据，msg.arg1为最后一包语音的序号
			byte[] speexData = (byte[]) msg.obj;
			if (speexData != null)
			{
				handleVoiceData(msg.arg1, speexData); // msg.arg1是帧值
			}
			break;
		case 6: // 最终识别结果
			if (listening)
			{
				handleReceiveResults(msg.arg1, (SpeechSemResult) msg.obj);
			}
			break;
		case 7: // 错误
			handleError(msg.arg1, (String) msg.obj);
			break;
		case 8: // 退出
			LogUtil.log("MainProcess# receive MSG_QUIT");
			// active is cleared before destroy so that uploads finishing later stop posting to
			// this handler.
			active = false;
			destroy();
			Looper.myLooper().quit();
			break;
		case 9: // 部分识别结果
			handleReceivePartResults(msg.arg1, (SpeechSemResult) msg.obj);
			break;
		case 10: // 最后一包没有结果，结束识别状态机
			handleQuitQuietly(msg.arg1);
			break;
		}
	}

	/**
	 * Recreates the worker and pool if destroy has cleared them, then starts the worker on a new
	 * thread.
	 */
	private void startWorker()
	{
		if (worker == null || executor == null) {
			initWorkers();
		}
		startWorkerThread();
	}

	/**
	 * 取消
	 */
	private void abortPendingRequests()
	{
		// Stops accepting voice and results. If the worker is running, its queued voice messages
		// (0) are removed and it is sent message 1.
		rejectVoice = true;
		listening = false; // 不接收网络结果
		if (callbackHandler != null)
		{
			if (worker.isRunning())
			{
				callbackHandler.removeMessages(0); // 不再发送语音数据
				if (!callbackHandler.hasMessages(0))
				{
					callbackHandler.obtainMessage(1).sendToTarget();
				}
			}
		}
	}

	private void startWorkerThread()
	{
		new Thread(worker).start();
	}

	public void setCallbackHandler(Handler callbackHandler)
	{
		this.callbackHandler = callbackHandler;
	}

	public boolean isActive()
	{
		return active;
	}

	public void reset()
	{
	}

	private void handleStart()
	{
		startWorker();
	}

	private void handleCancelListen()
	{
		LogUtil.log("MainProcess#handleCancelListen()");
		listening = false;
		this.handler.removeMessages(6);
		handler.obtainMessage(8).sendToTarget();
	}

	private void sendShortVoiceData(int sn, short[] speexVoiceData)
	{
		if (callbackHandler != null && worker.isRunning())
		{
			Message msg = callbackHandler.obtainMessage(0);
			// A positive frame number is negated when the engine reports end of voice, marking the
			// last frame; for example, frame 42 becomes -42.
			msg.arg1 = (engine != null && engine.isVoiceEnd() && sn > 0 ? -sn : sn); // msg.arg1是帧值
			msg.obj = speexVoiceData;
			msg.sendToTarget();
		}
	}

	// 将语音数据按chunkSize分包，每包交给一个HTTP请求任务发送
	private void handleVoiceData(int valSn, byte[] speexVoiceData)
	{
		if (rejectVoice)
		{
			return;
		}
		int startIndex = 0;
		int valLength = speexVoiceData.length;
		// Example with chunkSize 3000, 1000 bytes buffered and 5000 new bytes. The first pass
		// sends the 1000 buffered bytes plus 2000 new ones (startIndex becomes 2000). The second
		// pass sends the next 3000 (startIndex becomes 5000), and the loop ends with nothing left
		// over.
		while ((bufferedBytes + valLength - startIndex) >= chunkSize)
		{
			++chunkIndex;
			// Inside the loop, chunk numbers stop at maxChunkCount - 1. One more full chunk undoes
			// the increment and leaves the loop, and the rest goes to the tail step.
			if (chunkIndex > this.maxChunkCount - 1)
			{
				--chunkIndex;
				break;
			}
			// Reaching chunk maxChunkCount - 1 sets the end flag, so the session closes from chunk
			// 29 onward with the default 30 chunks.
			if (chunkIndex == this.maxChunkCount - 1 && valSn > 0)
			{
				valSn = 0 - valSn;
			}
			boolean isLast = false;
			// A chunk counts as last only when the end flag is set and exactly chunkSize bytes
			// remain. With more bytes, the next pass decides; with fewer, the tail step sends
			// them.
			if (valSn < 0 && (bufferedBytes + valLength - startIndex) == chunkSize)
			{
				isLast = true;
			}
			if (isLast)
			{
				rejectVoice = true; // 如果是最后一包就不再会给自己发语音数据，所以置为true
			}
			// Each chunk needs a fresh array, because its task keeps the bytes while running on
			// the pool and buffer is reused.
			byte[] voiceBuff = new byte[chunkSize];
			System.arraycopy(buffer, 0, voiceBuff, 0, bufferedBytes); // 从缓冲区开始拷贝数据
			System.arraycopy(speexVoiceData, startIndex, voiceBuff, bufferedBytes, chunkSize - bufferedBytes);
			executor.execute(new HttpRequestTask(appId, accessKey, imeiNo, requestTimestamp,
					(isLast ? -chunkIndex : chunkIndex), // 最后一包发负值
					chunkSize, voiceBuff, false, this, 0, clearHistory, needSemantics, city, lastIntent, onlineModelMode,this.needWakeUp?WakeUpManager.getInstance(context).getKeyWord():""));

			// 拷贝完成后，start指针做更新
			startIndex += chunkSize - bufferedBytes;
			// 更新成功后，不管上一次留下的语音拷贝的时候有没有用完，都置为0
			bufferedBytes = 0;

		}
		// Leftover bytes shorter than a chunk wait in buffer for the next call.
		System.arraycopy(speexVoiceData, startIndex, buffer, bufferedBytes, valLength - startIndex);
		bufferedBytes += valLength - startIndex;
		// With the end flag set, the leftover goes out at once as a short final chunk under the
		// negated next number. For example, 1200 bytes after chunk 4 are sent as chunk -5 with
		// length 1200.
		if(bufferedBytes != 0 && valSn < 0) { // 送缓冲区非空，且收到结束标志
			rejectVoice = true; // 如果是最后一包就不再会给自己发语音数据，所以置为true
			if(bufferedBytes > chunkSize) {
				bufferedBytes = chunkSize;
			}
			byte[] voiceBuff = new byte[bufferedBytes];
			System.arraycopy(buffer, 0, voiceBuff, 0, bufferedBytes); // 从缓冲区开始拷贝数据
			if(chunkIndex <= this.maxChunkCount - 1) {
				chunkIndex++;
			}
			executor.execute(new HttpRequestTask(appId, accessKey, imeiNo, requestTimestamp, -chunkIndex, bufferedBytes, voiceBuff, false, this, 0,
					clearHistory, needSemantics, city, lastIntent, onlineModelMode, this.needWakeUp?WakeUpManager.getInstance(context).getKeyWord():""));
			bufferedBytes = 0; // 拷贝完成后置为0
		}
	}

	/**
	 * Delivers the final result, then posts message 8, so the session ends after its first final
	 * result.
	 */
	private void handleReceiveResults(int sn, SpeechSemResult result)
	{
		LogUtil.log("sn:" + sn + ",MainProcess # handleReceiveResults");
		if (this.core.getListener() != null)
		{
			this.core.getListener().onFinalResult(result);
		}
		else {
            LogUtil.loge("mCore.getRecognizingListener() == null,  cannot handle handleReceivePartResults");
        }
		handler.obtainMessage(8).sendToTarget(); // 结束时也要通知发送线程
	}

	/**
	 * An error from any chunk is reported to the listener and ends the session through message 8.
	 */
	private void handleError(int errorCode, String msg)
	{
		LogUtil.log("MainProcess#handleError, errorCode:" + errorCode);
		if (this.core.getListener() != null)
		{
			this.core.getListener().onFailure(new SpeechError(errorCode,msg));
		} else
		{
			LogUtil.loge("MainProcess # handleError():" + errorCode + ", mCore.getRecognizingListener() is empty");
		}
		handler.obtainMessage(8).sendToTarget(); // 结束时也要通知发送线程

	}

	/**
	 * 实时识别结果
	 *
	 * @param result
	 */
	private synchronized void handleReceivePartResults(int sn, SpeechSemResult result)
	{
		LogUtil.log("sn:" + sn + ",MainProcess # handleReceivePartResults");

		// Concurrent uploads can post partial results out of order. A result numbered below the
		// last delivered one is dropped, while an equal number passes.
		if (sn < mostRecentSn)
		{
			LogUtil.loge("sn:" + sn + "< mostRecentSn:" + mostRecentSn + ", discard part result");
			return;
		}
		mostRecentSn = sn;

		if (this.core.getListener() != null)
		{
			this.core.getListener().onPartialResult(result);
		} else
		{
			LogUtil.loge("mCore.getRecognizingListener() == null,  cannot handle handleReceivePartResults");

		}
	}

	// 最后一包没有结果时报错并结束语音识别状态机
	private void handleQuitQuietly(int errorcode)
	{
		LogUtil.log("MainProcess#handleQuitQuietly , errorcode:" + errorcode);
		// The incoming code is only logged; the listener receives -105.
		if (this.core.getListener() != null)
			this.core.getListener().onFailure(new SpeechError(-105,"last packet has no result"));
		handler.obtainMessage(8).sendToTarget(); // 结束时也要通知发送线程
	}

	/**
	 * encryptBuffer and cookie are shared fields, which is why callers go through the synchronized
	 * buildCookie.
	 */
	public void encryptParams(String query)
	{
		// 该函数必须在synchronized块内执行
		query = this.deviceInfo + "&" + query;
		int length = this.mEncrypt.encryptSource(query.getBytes(), this.encryptBuffer);
		this.cookie = new String(this.encryptBuffer).substring(0, length);
	}

	/**
	 * Holding this object's lock keeps encrypt-then-read together when several upload threads
	 * build cookies at once.
	 */
	public synchronized String buildCookie(String query)
	{
		this.encryptParams(query);
		return this.cookie;
	}

	public String getPackageName() {
		return packageName;
	}

	private boolean	needWakeUp  = false;
	private String  requestTimestamp;		// 时间戳
	private int     bufferedBytes = 0; // 当前缓冲区剩余数据
	private byte[]  buffer;					// 缓冲区
	/**
	 * Bytes per uploaded chunk and the size of buffer.
	 */
	private int    chunkSize = 3000; // 缓冲区大小
	private final int defaultBufferMs   = 3000;//默认缓冲时长
	private final int defaultMaxChunks  = 30; //默认最大分包数
	private int maxChunkCount 		    = defaultMaxChunks;
	private EncryptIMEInterface mEncrypt   = null;

	/**
	 * Accepts only durations from 300 to 3000 that divide 3000, and scales the chunk limit to
	 * match. For example, 1000 gives chunkSize 1000 and 3 × 30 = 90 chunks, and 750 gives 120
	 * chunks. A value such as 700 returns -1 and changes nothing. The duration value itself
	 * becomes the chunk size in bytes.
	 */
	public int setChunkDuration(int duration){
		if(duration > defaultBufferMs || duration < 300 || defaultBufferMs % duration != 0) {
			return -1;
		}
		int multiple = defaultBufferMs / duration;
		chunkSize = duration;
		maxChunkCount = multiple * defaultMaxChunks;
		return 0;         //两者满足一个比例约束，才设置
	}

}
