/*
 * Wraps an offline speech decoder reached through PocketJNIInterface and feeds it 16-bit, 16 kHz
 * audio in fixed-size chunks. Setup has two phases. initApi loads the model and decoder config,
 * registers the label and name sets, saves the combined model to a private file and records
 * success in default SharedPreferences. initDecoder then loads that file, and it refuses to run
 * until the flag is set. A session runs start, then putData calls, then stop or cancel: putData
 * buffers samples that recvData and setData send as indexed chunks, and stop flushes the remainder
 * under a negated index before deliverResult hands the text and score to the SpeechStatusListener.
 * The same steps can also be driven by messages on a Looper thread through run and DecoderHandler.
 */
package com.evrovan.speech.pocketapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.listener.SpeechStatusListener;
import com.evrovan.speech.utils.LogUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements Runnable so run() can host the message loop on its own thread; start, putData and
 * stop work directly on the caller's thread without it.
 */
public class PocketApi implements Runnable {
    /**
     * Passes model id -1 to setupEnvironment, so initApi reads the model and decoder config from
     * the two given paths. labelList and nameSets are stored as given and paired by index in
     * registerNameSets.
     */
    public PocketApi(Context context, String modelPathName, String decoderConfigPathName, List<String> labelList, List<String []> nameSets) {
        setupEnvironment(context, -1, 16, 16000);
        mModelPathName = modelPathName;
        mDecoderConfigPathName = decoderConfigPathName;
        mHasPocketError = false;
        this.labelList = labelList;
        this.nameSets = nameSets;
    }

    /**
     * Reads the persisted flag that initApi sets after saving the model. It stays true across
     * restarts until clearApiInited runs, and initDecoder checks it first.
     */
    public boolean isApiInited() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(IS_API_INITED_KEY, false);
    }

    /**
     * Writes synchronously with commit and returns whether the write succeeded. Afterwards
     * initDecoder fails with -201 until initApi runs again.
     */
    public boolean clearApiInited() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean(IS_API_INITED_KEY, false);
        return editor.commit();
    }

    public int initApi() {
        int ret = -1;
        AssetFileDescriptor afdModel = null;
        FileInputStream fisModel = null;
        FileInputStream fisDecoderConfig = null;

        if (LOG) {
            LogUtil.log("PocketApi # initAPI");
        }

        // Once any step has set mHasPocketError, initApi refuses at once, and nothing after the
        // constructor clears that flag.
        if (mHasPocketError) {
            if (LOG) {
                LogUtil.loge("PocketApi # initAPI , mHasPocketError return -1");
            }
            return -1;
        }

        try {
            FileDescriptor fdModel;
            FileDescriptor fdDecoderConfig;
            long docoderOffset;

            // With a raw resource, the model is read through the resource descriptor at its start
            // offset and no decoder config descriptor is passed. With paths, both files are opened
            // and read from offset zero.
            if (mModelID != -1) {
                afdModel = mContext.getResources().openRawResourceFd(mModelID);
                fdModel = afdModel.getFileDescriptor();
                docoderOffset = afdModel.getStartOffset();
                fdDecoderConfig = null;
            } else {
                File fileModel = new File(mModelPathName);
                File fileDecoderConfig = new File(mDecoderConfigPathName);
                fisModel = new FileInputStream(fileModel);
                fisDecoderConfig = new FileInputStream(fileDecoderConfig);
                fdModel = fisModel.getFD();
                fdDecoderConfig = fisDecoderConfig.getFD();
                docoderOffset = 0;
            }

            // A negative return from native loadModel means failure, and it makes the error
            // sticky.
            if (docoderOffset != -1 && fdModel != null) {
                ret = PocketJNIInterface.loadModel(fdModel, docoderOffset, fdDecoderConfig);
                if (ret < 0) {
                    if (LOG) {
                        LogUtil.loge("Failed to loadModel");
                    }
                    mHasPocketError = true;
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (IOException e) {
            if (LOG) {
                LogUtil.loge("offline asr model not found:" + e);
            }
            mHasPocketError = true;
            return -1;
        } finally {
            // Runs on every exit path, including the early returns above, so the streams and asset
            // descriptor are closed only after loadModel has returned.
            try {
                if (fisModel != null) {
                    fisModel.close();
                }
                if (fisDecoderConfig != null) {
                    fisDecoderConfig.close();
                }
                if (afdModel != null) {
                    afdModel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // register name sets
        registerNameSets();

        FileOutputStream fosModel;
        try {
            // Writes the loaded model, including the registered name sets, to model.bin in the
            // app's private files directory, which initDecoder opens later. The native model is
            // destroyed on every path from here, including success.
            fosModel = mContext.openFileOutput(mModelFilename, Context.MODE_PRIVATE);
            ret = PocketJNIInterface.saveModel(fosModel.getFD());
            if (ret < 0) {
                if (LOG) {
                    LogUtil.logw("Failed to savdModel.");
                }
                PocketJNIInterface.destroyModel();
                fosModel.close();
                mHasPocketError = true;
                return -1;
            }
            fosModel.close();
        }catch (IOException e) {
            if (LOG) {
                LogUtil.logw("Failed to open modelfile" + mModelFilename + ",stacktrace:" + e);
            }
            PocketJNIInterface.destroyModel();
            mHasPocketError = true;
            return -1;
        }
        // The decoder later works from the saved file, so the in-memory model is no longer needed
        // once the save succeeds.
        PocketJNIInterface.destroyModel();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Set only after a successful save, so a true isApiInited means model.bin was written.
        editor.putBoolean(IS_API_INITED_KEY, true);
        editor.commit();

        return 0;
    }

    /**
     * Needs the model saved by initApi. A second call after success returns 0 without reloading
     * the model.
     */
    public int initDecoder() {
        int ret = -1;

        if (!isApiInited()) {
            if (mListener != null) {
                mListener.onErrorOccurred(new SpeechError(-201, "Pocket API not initialized"));
            }
            if (LOG) {
                LogUtil.loge("PocketAPI # API not inited initDecoder ");
            }
            mHasPocketError = true;
            return -1;
        }

        if (bDecoderInited) {
            LogUtil.logw("PocketAPI # Decoder already inited in initDecoder.");
            return 0;
        }

        // The audio buffer holds twice mBufferSize samples, but recvData only ever fills up to
        // mBufferSize.
        mAudioBuffer = new short[mBufferSize * 2];
        // Native getResult fills these buffers: up to 256 bytes of text, two ints that go to
        // onRangeUpdate, and one score.
        mResult = new byte[8 * 32];
        mResultPInfo = new int[2];
        mResultScore = new float[1];
        mbRunning = false;
        // Sets both the native time limit and the 30-second sample cap that setData checks.
        setMaxTime(30);

        FileInputStream fisModel;
        try {
            fisModel = mContext.openFileInput(mModelFilename);
            // Loads the model.bin written by initApi, reading from offset 0.
            ret = PocketJNIInterface.initDecoder(fisModel.getFD(), 0);
            if (ret < 0) {
                if (LOG) {
                    LogUtil.loge("PocketAPI # Failed to initDecoder");
                }
                mHasPocketError = true;
                fisModel.close();
                return -1;
            }
            fisModel.close();
        } catch (IOException e) {
            LogUtil.logw("Failed to open modelfile " + mModelFilename);
            mHasPocketError = true;
            e.printStackTrace();
            return -1;
        }
        // Voice activity detection is off, so a session ends through stop, the time cap, or a
        // positive return from native setData.
        setVadEnabled(false);
        bDecoderInited = true;
        return 0;
    }

    /**
     * Frees the native decoder and the result arrays; start and stop then report -202 until
     * initDecoder runs again. Being synchronized like stopDecode, it cannot free the decoder while
     * a stop is in progress.
     */
    public synchronized void destroy() {
        if (LOG) {
            LogUtil.log("PocketAPI:MSG_RECORD_DESTROY, hasStop:" + hasStop);
        }
        if (LOG) {
            LogUtil.log("PocketAPI # destroy()");
        }

        mResult = null;
        mResultPInfo = null;
        mResultScore = null;
        PocketJNIInterface.destroyDecoder();
        bDecoderInited = false;
        mbRunning = false;
        hasStop = true;
        mDecoderHnadler = null;
    }

    /**
     * Starts a session on the calling thread. The handler thread is not used here, so putData and
     * stop must be called from the same thread.
     */
    public void start() {
        // An error, an uninitialised decoder or an already running session each end start early.
        // Only the uninitialised case notifies the listener (-202), and it also makes the error
        // sticky.
        if (mHasPocketError) {
            if (LOG) {
                LogUtil.loge("PocketApi # start , mHasPocketError is true");
            }
            return;
        }
        if (!bDecoderInited) {
            if (mListener != null) {
                mListener.onErrorOccurred(new SpeechError(-202, "Pocket decoder not intialized when pocket start()"));
            }
            mHasPocketError = true;
            if (LOG) {
                LogUtil.loge("PocketAPI #  decoder not intialized when pocket start()");
            }
            return;
        }
        if (mbRunning) {
            if (LOG) {
                LogUtil.logw("Thread already running in pocket start()");
            }
            return;
        }
        // Resets per-session state: chunk indexes restart at 1, the reserve empties, and the stop,
        // cancel and result flags clear, so leftovers from an earlier session are not sent.
        hasGottenOfflineResult = false;
        hasStop = false;
        bInputStoped = false;
        mbRunning = true;
        mIdx = 1;
        mReservedDataLen = 0;
        startDecode();
        // mWavDataLen counts the samples sent in this session and feeds the time cap in setData.
        mWavDataLen = 0;
        mbCancel = false;
    }

    /**
     * Ends the session on the caller's thread: it flushes reserved samples, delivers the result
     * and clears mbRunning.
     */
    public void stop() {
        stopDecode(false);
    }

    /**
     * Only flags the session. The caller still calls stop, which then skips the flush and the
     * listener callback but still reads the result and marks it as gotten.
     */
    public void cancel() {
        if (!bDecoderInited) {
            if (mListener != null) {
                mListener.onErrorOccurred(new SpeechError(-202, "Pocket decoder not initialized when pocket cancel()"));
            }
            mHasPocketError = true;
            return;
        }

        if (!mbRunning) {
            Log.w("PocketAPI", "Thread not running");
            return;
        }
        mbCancel = true;
    }

    /**
     * Audio is dropped with only a log after an error, after a result was delivered, or when no
     * session is running, so frames arriving after stop are ignored.
     */
    public void putData(short[] buf, int off, final int len) {
        if (mHasPocketError) {
            if (LOG) {
                LogUtil.loge("PocketApi # putData ,mHasPocketError is true");
            }
            return;
        }
        if (hasGottenOfflineResult) {
            if (LOG) {
                LogUtil.log("PocketAPI # hasGottenOfflineResult is true in putData, return");
            }
            return;
        }

        if (!mbRunning) {
            if (LOG) {
                LogUtil.logw("offline pocket engine, Thread not running when pocket putData()");
            }
            return;
        }
        if (!mHasPocketError && !bInputStoped) {
            if (recvData(buf, buf.length) < 0) {
                if (LOG) {
                    LogUtil.loge("Failed to recvData.");
                }
            }
        }
    }

    /**
     * Registers labelList[i] with nameSets[i] for each index. An empty label list or a size
     * mismatch registers nothing. It runs between loadModel and saveModel, so the names end up in
     * model.bin.
     */
    private void registerNameSets() {
        int labelLen = labelList == null ? 0 : labelList.size();
        int nameSetsLen = nameSets == null ? 0 : nameSets.size();
        if (labelLen == 0) {
            if (LOG) {
                LogUtil.loge("label length == 0");
            }
            return;
        }
        if (labelLen != nameSetsLen) {
            if (LOG) {
                LogUtil.loge("label length is not equal to name array length");
            }
            return;
        }
        for(int i=0;i<labelLen;i++){
            String label = labelList.get(i);
            String[] nameSet = nameSets.get(i);
            // A null or empty name set is logged as null; addNameSet rejects it.
            LogUtil.loge("#Label is:"+label+", nameSet is:"+(nameSet == null || nameSet.length == 0 ? null : nameSet[0]));
            // The native return is only logged, so a rejected set neither stops the others nor
            // fails initApi.
            int ret = PocketJNIInterface.addNameSet(label, nameSet);
            if (nameSet != null) {
                // Joins the names with '|' for the log, e.g. {"Ann","Bo"} gives "Ann|Bo". The
                // trailing separator is removed only when something was appended, so an empty set
                // logs nothing there.
                StringBuilder sb = new StringBuilder();
                for (String item:nameSet) {
                    sb.append(item);
                    sb.append("|");
                }
                if (!TextUtils.isEmpty(sb.toString()))
                    sb.replace(sb.length() - 1, sb.length(), "");
                if (LOG) {
                    LogUtil.log("PocketAPI # " + i + ", label:" + label + ", nameSet.length:" + nameSet.length + "," + sb.toString() + ", res:" + ret);
                }
            }
        }

    }

    /**
     * Keeps the value in seconds for the sample cap in setData and gives the native side
     * milliseconds. For 30 that is 30000 ms and a cap of 30 × 16000 = 480000 samples.
     */
    public void setMaxTime(int maxTimeInSec) {
        mMaxTimeInSec = maxTimeInSec;
        PocketJNIInterface.setMaxTimeInMilliSec(maxTimeInSec * 1000);
    }

    public void setListener(SpeechStatusListener listener) {
        mListener = listener;
    }

    /**
     * Prepares a Looper on the running thread, creates the handler, queues MSG_RECORD_START and
     * then blocks in loop() until MSG_RECORD_DESTROY quits it. mbRunning is set first because
     * dispatchMessage drops every message while it is false.
     */
    @Override
    public void run() {
        mbRunning = true;
        Looper.prepare();
        mDecoderHnadler = new DecoderHandler(Looper.myLooper(), this);
        mDecoderHnadler.obtainMessage(MSG_RECORD_START).sendToTarget();
        Looper.loop();
    }

    public void setVadEnabled(boolean bEnabled) {
        PocketJNIInterface.setVadEnabled(bEnabled);
    }

    /**
     * hasStop is set before the flush because setData can call back into stopDecode when the cap
     * is hit or the decoder returns a positive value. The nested call then finds hasStop true and
     * returns, and synchronized lets the same thread re-enter.
     */
    private synchronized void stopDecode(boolean bReturnResult) {
        if (!bDecoderInited) {
            if (mListener != null) {
                mListener.onErrorOccurred(new SpeechError(-202, "Pocket decoder not intialized when pocket stopDecode()"));
            }
            mHasPocketError = true;
            return;
        }

        if (mHasPocketError) {
            if (LOG) {
                LogUtil.loge("PocketAPI # MSG_RECORD_STOPED, mHasPocketError ,return ");
            }
            return;
        }

        if (!hasStop) {
            hasStop = true;
            if (mReservedDataLen > 0 && !mbCancel) {
                // Sends the leftover partial chunk under the negated index, e.g. -3 after chunks 1
                // and 2 went out. The flush is skipped after cancel.
                if (setData(mAudioBuffer, mReservedDataLen, -mIdx) < 0) {
                    if (LOG) {
                        LogUtil.loge("Failed to setData, in MSG_RECORD_STOPED , idx: " + -mIdx);
                    }
                    mHasPocketError = true;
                }
            }
            // bInputStoped stops recvData from being called by putData or MSG_RECORD_DATA.
            bInputStoped = true;
            if (LOG) {
                LogUtil.log("PocketAPI:MSG_STOPED, hasStop:" + hasStop);
            }
            // If the flush failed, deliverResult finds the error flag set and reports nothing.
            deliverResult();
            mbRunning = false;
        }
    }

    /**
     * Notifies the listener and makes the error sticky. Clearing mbRunning makes later putData
     * calls return early.
     */
    private void reportError(final SpeechError error) {
        if (mListener != null) {
            mListener.onErrorOccurred(error);
        }
        mHasPocketError = true;
        mbRunning = false;
    }

    /**
     * Fills mResult, mResultPInfo and mResultScore through the native call. It returns the native
     * code when that is negative, 0 on success, and -1 after an earlier error or when the call
     * throws.
     */
    private int getResult() {
        if (LOG) {
            LogUtil.log("PocketAPI:getResult,hasStop:" + hasStop);
        }
        if (mHasPocketError) {
            if (LOG) {
                LogUtil.loge("PocketApi # getResult ,mHasPocketError is true");
            }
            return -1;
        }
        try {
            if (LOG) {
                LogUtil.loge("PocketJNIInterface.getResult");
            }
            int ret = PocketJNIInterface.getResult(mResult, mResultPInfo, mResultScore);
            if (ret < 0) {
                if (LOG) {
                    LogUtil.loge("PocketAPI # getResult, Failed to pocketGetResult");
                }
                return ret;
            }
            return 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Runs on the looper thread. Every message, destroy included, is ignored while mbRunning is
     * false.
     */
    private void dispatchMessage(Message msg) {
        if (!mbRunning) {
            Log.w("PocketAPI", "Thread not running.");
            return;
        }
        switch (msg.what) {
            case MSG_RECORD_START:
                // In debug mode each utterance gets an id from the current time in milliseconds,
                // which is passed to the native side.
                if (mbDebug && mDebugDir != null) {
                    mUtteranceID = String.valueOf(System.currentTimeMillis());
                    PocketJNIInterface.setUtterance(mUtteranceID);
                }
                mIdx = 1;
                mReservedDataLen = 0;
                startDecode();
                break;
            // msg.obj carries the samples and arg1 carries their count.
            case MSG_RECORD_DATA:
                if (!mHasPocketError && !bInputStoped) {
                    if (recvData((short[]) msg.obj, msg.arg1) < 0) {
                        if (LOG) {
                            LogUtil.loge("Failed to recvData.");
                        }
                    }
                }
                break;
            case MSG_RECORD_CANCEL:
                break;
            // Works like stopDecode, except the flush also needs arg1 == 0, hasStop is set only
            // after the flush, and mbRunning stays true afterwards.
            case MSG_RECORD_STOPED:
                if (mHasPocketError) {
                    if (LOG) {
                        LogUtil.loge("PocketAPI # MSG_RECORD_STOPED, mHasPocketError ,return ");
                    }
                    break;
                }
                if (!hasStop) {
                    if (LOG) {
                        LogUtil.log(String.format("PocketAPI # receive MSG_RECORD_STOPED, msg.arg1:%d, mReserverDataLen:%d, mbCanceled:%b, if condition:%b",
                                msg.arg1, mReservedDataLen, mbCancel, msg.arg1 == 0 && mReservedDataLen > 0 && !mbCancel));
                    }
                    if (LOG) {
                        LogUtil.log("PocketApi # setData, int MSG_RECORD_STOPED, mIdx:" + -mIdx);
                    }
                    if (msg.arg1 == 0 && mReservedDataLen > 0 && !mbCancel) {
                        if (setData(mAudioBuffer, mReservedDataLen, -mIdx) < 0) {
                            if (LOG) {
                                LogUtil.loge("Failed to setData, in MSG_RECORD_STOPED , idx: " + (-mIdx));
                            }
                            mHasPocketError = true;
                        }
                    }
                    bInputStoped = true;
                    if (LOG) {
                        LogUtil.log("PocketAPI:MSG_STOPED, hasStop:" + hasStop);
                    }
                    hasStop = true;
                    deliverResult();
                }
                break;
            // Does the same teardown as destroy, then quits the looper so run() returns.
            case MSG_RECORD_DESTROY:
                if (LOG) {
                    LogUtil.log("PocketAPI:MSG_RECORD_DESTROY, hasStop:" + hasStop);
                }
                if (LOG) {
                    LogUtil.log("PocketAPI # destroy()");
                }

                mResult = null;
                mResultPInfo = null;
                mResultScore = null;
                PocketJNIInterface.destroyDecoder();
                bDecoderInited = false;
                mbRunning = false;
                mDecoderHnadler = null;
                Looper.myLooper().quit();
                break;
            default:
                Log.w("PocketAPI", "Unknown msg" + msg.what);
                break;
        }

    }

    /**
     * Stores the model id, context and audio format; SAMPLE_RATE is what setData multiplies the
     * seconds cap by. When external storage is mounted, it ensures the app directory exists and
     * replaces a plain file found at that path.
     */
    private void setupEnvironment(Context ctx, int modelID, int sampleBits, int sampleRate) {
        mModelID = modelID;
        mContext = ctx;
        SAMPLE_BITS = sampleBits;
        SAMPLE_RATE = sampleRate;
        mFilesDir = mContext.getFilesDir().getPath() + "/";

        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            File dirApp = new File(Environment.getExternalStorageDirectory() + "/" + mAppDirName);
            if (!dirApp.exists()) {
                dirApp.mkdirs();
            } else if (!dirApp.isDirectory()) {
                if (LOG) {
                    LogUtil.logw("api dir[" + Environment.getExternalStorageDirectory() + "/" + mAppDirName + "] exists but not is directory, delete");
                }
                dirApp.delete();
                dirApp.mkdirs();
            }
        }
        // Debug mode starts off, so deliverResult uses onTextConfidence and setData skips copying
        // into mWavData.
        mbDebug = false;
        mDebugDir = Environment.getExternalStorageDirectory() + "/" + mAppDirName + "/debug/";

        mRawDirName = "wavs/";
        mPlpDirName = "plps/";
        bDecoderInited = false;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Seeds the init flag to false on first use only, so an earlier success is kept.
        if (!sharedPreferences.contains(IS_API_INITED_KEY)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(IS_API_INITED_KEY, false);
            editor.commit();
        }
    }

    /**
     * Reads the decoder result, passes it to the listener unless the session was cancelled, and
     * then sets hasGottenOfflineResult so putData ignores any further audio.
     */
    private void deliverResult() {
        if (!mHasPocketError) {
            // A failed read is only logged; the listener still receives whatever the result arrays
            // hold.
            if (getResult() < 0) {
                if (LOG) {
                    LogUtil.loge("PocketAPI # fail to get result");
                }
            }
            if (mListener != null && !mbCancel) {
                // The bytes are decoded with the platform default charset, and trim removes
                // trailing zero bytes from the 256-byte buffer. A leading '^' is then stripped,
                // e.g. "^call home" becomes "call home".
                String strResult = new String(mResult).trim();

                if (strResult.length() != 0 && strResult.charAt(0) == '^') {
                    if (!mbDebug) {
                        mListener.onTextConfidence(strResult.substring(1), mResultScore[0]);
                    } else {
                        mListener.onRangeUpdate(strResult.substring(1), mResultPInfo[0], mResultPInfo[1], mResultScore[0]);
                    }
                } else {
                    if (!mbDebug) {
                        mListener.onTextConfidence(strResult, mResultScore[0]);
                    } else {
                        mListener.onRangeUpdate(strResult, mResultPInfo[0], mResultPInfo[1], mResultScore[0]);
                    }
                }
            }
            // Set whether or not the listener was called, so putData drops audio until start
            // clears the flag.
            hasGottenOfflineResult = true;
        }
    }

    /**
     * Fills mAudioBuffer and sends each full chunk under the current mIdx, keeping the remainder
     * for the next call. Example with 8192-sample chunks, 5000 reserved and 12000 new: 3192
     * complete one chunk, 8192 more form the next, and the last 616 become the reserve (3192 +
     * 8192 + 616 = 12000). A total of exactly 8192 sends one chunk and leaves 0 reserved. It
     * returns -1 as soon as setData fails.
     */
    private int recvData(short[] buf, int len) {
        if (mReservedDataLen + len >= mBufferSize) {

            int off = mBufferSize - mReservedDataLen;
            System.arraycopy(buf, 0, mAudioBuffer, mReservedDataLen, off);
            if (LOG) {
                LogUtil.log("PocketApi # setData , pos1, mIdx:" + mIdx);
            }
            if (setData(mAudioBuffer, mBufferSize, mIdx) < 0) {
                if (LOG) {
                    LogUtil.loge("Failed to setData in recvData()-1, idx: " + mIdx);
                }
                return -1;
            }
            mIdx++;

            len -= off;
            while (len >= mBufferSize) {
                // Each further full chunk is copied from offset off to the start of the buffer,
                // which the previous send has already consumed.
                System.arraycopy(buf, off, mAudioBuffer, 0, mBufferSize);
                if (LOG) {
                    LogUtil.log("PocketApi # setData , pos2, mIdx:" + mIdx);
                }
                if (setData(mAudioBuffer, mBufferSize, mIdx) < 0) {
                    if (LOG) {
                        LogUtil.loge("Failed to setData in recvData()-2, idx: " + mIdx);
                    }
                    return -1;
                }

                mIdx++;
                len -= mBufferSize;
                off += mBufferSize;
            }
            System.arraycopy(buf, off, mAudioBuffer, 0, len);
            mReservedDataLen = len;
        } else {
            System.arraycopy(buf, 0, mAudioBuffer, mReservedDataLen, len);
            mReservedDataLen += len;
        }
        return 0;
    }

    /**
     * Checks the cap before sending. If this chunk would bring the total to mMaxTimeInSec *
     * SAMPLE_RATE or beyond, it is not sent and the session stops. With 8192-sample chunks and a
     * 480000 cap, 58 chunks (475136 samples) go through and the 59th triggers the stop. A negative
     * native return is reported as -203; a positive one stops the session after the chunk is
     * accepted.
     */
    private int setData(short[] buf, int len, int idx) {
        if (LOG) {
            LogUtil.log("PocketAPI:setData, idx is:" + idx + ", hasStop:" + hasStop);
        }
        if (mWavDataLen + len >= mMaxTimeInSec * SAMPLE_RATE) {
            if (LOG) {
                LogUtil.loge(String.format("exceeds time limit:%d", mMaxTimeInSec * SAMPLE_RATE));
            }
            stopDecode(true);
        } else {
            int ret = PocketJNIInterface.setData(buf, len, idx);
            if (ret < 0) {
                if (LOG) {
                    LogUtil.loge("Failed to pocketSetData, idx: " + idx);
                }
                reportError(new SpeechError(-203, "pocket decode failed"));
                return -1;
            } else if (ret > 0) {
                if (LOG) {
                    LogUtil.log("PocketJNIInterface.setData()'s ret > 0 , stopDecode(true)");
                }
                stopDecode(true);
            }
            if (mbDebug && mDebugDir != null) {
                if (mWavDataLen + len >= mMaxTimeInSec * SAMPLE_RATE) {
                    Log.w("PocketAPI", "mWavData overflow");
                } else {
                    System.arraycopy(buf, 0, mWavData, mWavDataLen, len);

                }
            }
            // Counted only after the send, so the cap check covers every accepted chunk.
            mWavDataLen += len;
        }
        return 0;
    }

    /**
     * mbRunning is set before the native call, so the session counts as running even when the
     * native start fails and -1 is returned.
     */
    private int startDecode() {
        mbRunning = true;

        int ret = PocketJNIInterface.startDecode();
        if (ret < 0) {
            if (LOG) {
                LogUtil.loge("PocketAPI # failed to pocketStartDecode");
            }
            return -1;
        }
        return 0;
    }

    private Context mContext;
    /**
     * Created in run() and set to null by both destroy paths.
     */
    private DecoderHandler mDecoderHnadler;

    /**
     * Preference key for the flag that initApi sets after saving model.bin.
     */
    private static final String IS_API_INITED_KEY = "com.evrovan.speech.pocketapi.api_inited";
    // raw resource id of the model, or -1 to load it from mModelPathName
    private int mModelID;
    private String mModelFilename = "model.bin";
    private String mModelPathName;
    private String mDecoderConfigPathName;

    private static final int MSG_RECORD_START = 0;
    private static final int MSG_RECORD_DATA = 1;
    private static final int MSG_RECORD_CANCEL = 2;
    private static final int MSG_RECORD_STOPED = 3;
    private static final int MSG_RECORD_DESTROY = 4;

    private static final int DATA_CHUNK = 8192;
    /**
     * Number of samples in each chunk sent to the decoder; initDecoder sizes mAudioBuffer from it.
     */
    private int mBufferSize = DATA_CHUNK;
    private int mMaxTimeInSec = 30;
    private short[] mAudioBuffer;
    private short[] mWavData;
    /**
     * Samples accepted by the decoder in this session; start resets it to 0.
     */
    private int mWavDataLen;
    /**
     * 1-based index of the next full chunk. The final partial chunk is sent under its negation.
     */
    private int mIdx;
    /**
     * Count of samples waiting at the start of mAudioBuffer. Between recvData calls it is always
     * below mBufferSize.
     */
    private int mReservedDataLen;
    private int SAMPLE_BITS;
    private int SAMPLE_RATE;
    /**
     * True once this session's stop has run, so the flush and the result happen at most once per
     * start.
     */
    private boolean hasStop;
    private boolean hasGottenOfflineResult;
    /**
     * Once true, recvData is no longer called for this session.
     */
    private boolean bInputStoped;

    private boolean mbRunning;
    /**
     * volatile so a cancel set on one thread is seen by the thread that runs the stop.
     */
    private volatile boolean mbCancel;
    private boolean mbDebug;

    private byte[] mResult;
    private int[] mResultPInfo;
    private float[] mResultScore;
    /**
     * Sticky failure flag, volatile for reads across threads. Only the constructor clears it.
     */
    private volatile boolean mHasPocketError;
    private String mFilesDir;
    private String mDebugDir;
    private String mUtteranceID;

    private SpeechStatusListener mListener;
    private String mAppDirName = "VoiceEngine";
    private String mNamesFileName = "names.wrd";

    private final String mContactNameTag = "<contactname>";
    private final String mAppNameTag = "<appname>";
    private final String mMusicTag = "<music>";
    private final String mMusicianTag = "<musician>";
    private int mState = 0;

    private String mRawDirName;
    private String mPlpDirName;

    // label and name sets
    private List<String> labelList;
    private List<String[]> nameSets;

    //for debug
    private static final boolean LOG = true;
    private boolean bDecoderInited;

    /**
     * Holds the api through a weak reference, so queued messages do not keep it reachable; a
     * message that arrives after the api is collected is dropped.
     */
    private static class DecoderHandler extends Handler {

        WeakReference<PocketApi> mPocketApi;

        DecoderHandler(Looper looper, PocketApi pocketApi) {
            super(looper);
            mPocketApi = new WeakReference<PocketApi>(pocketApi);
        }

        @Override
        public void handleMessage(Message msg) {
            PocketApi pocketApi = mPocketApi.get();
            if (pocketApi != null) {
                pocketApi.dispatchMessage(msg);
            }
        }
    }
}
