/*
 * Exposes the native "pocket" decoder through static wrappers for loading, saving and freeing a
 * model, setting up and starting a decoder, feeding it short sample buffers, reading results and
 * adjusting settings such as VAD, maximum recognition time and utterance text. Each wrapper
 * forwards its arguments unchanged and catches UnsatisfiedLinkError, logging it and returning -1,
 * null or nothing, so a missing library shows up as failure values rather than exceptions. The
 * Java side keeps no state and checks no call order; any sequencing is left to the native code and
 * to callers.
 */
package com.evrovan.speech.pocketapi;

import android.text.TextUtils;
import android.util.Log;

import com.evrovan.speech.utils.LogUtil;

import java.io.FileDescriptor;

public class PocketJNIInterface {
	/**
	 * Used only by setHTKDir.
	 */
	private static final String TAG = "PocketInterface";
	
	private static native void pocketJNIDestroyModel();

	private static native int pocketJNISetVar(String name, String[] value);

	private static native int pocketJNILoadModel(FileDescriptor netfd, long netOffset, FileDescriptor syntabfd);

	private static native int pocketJNISaveModel(FileDescriptor fd);

	private static native void pocketJNIDecoderDestroy();

	private static native int pocketJNIDecoderInit(FileDescriptor fd, long wordTableLength);

	private static native int pocketJNIStartDecode();

	private static native int pocketJNISetData(short[] data, int sizeOfData, boolean last);

	private static native int pocketJNIGetResult(byte[] result, int[] entryLength, float[] confi);
	
	private static native void pocketJNISetHTKDir(String htkDir);
	
	private static native void pocketJNISetAutoStopEnabled(boolean enable);
	
	private static native void pocketJNISetDoClientVadEnabled(boolean enable);
	
	private static native void pocketJNISetMaxTimeInMilliSec(int ms);

	private static native void pocketJNISetUtterance(String uttr);
	
	private static native void pocketJNISetVadEnabled(boolean enable);
	
	private static native String pocketJNIGetGramTxt(FileDescriptor fd, long netOffset);
	
	private static native void pocketJNISetVadThreshold(int head, int back);

	static {
		// The load error is caught so the class still initialises; every later native call then
		// throws UnsatisfiedLinkError, which each wrapper turns into its default result.
		try {
			System.loadLibrary("pocket");
		} catch (UnsatisfiedLinkError e) {
			LogUtil.logw("load libpockect.so throws UnsatisfiedLinkError:"
					+ e.getMessage());
		}
	}
	
	/**
	 * 调用pocketJNILoadModel
	 */
	public static int loadModel(FileDescriptor netfd, long netOffset, FileDescriptor syntabfd){
		LogUtil.log("Pocket load model");
		// -1 is returned when the native symbol cannot be linked; otherwise the native return code
		// is passed through unchanged.
		int res = -1;
		try {
			res = pocketJNILoadModel(netfd, netOffset, syntabfd);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIDecoderInit:" + err.getMessage());
			err.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 保存模型
	 */
	public static int saveModel(FileDescriptor fd){
		LogUtil.log("Pocket save model");
		int res = -1;
		try {
			res = pocketJNISaveModel(fd);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIDecoderInit:" + err.getMessage());
			err.printStackTrace();
		}
		return res;
	}
	

	/**
	 * add key-value set
	 */
	public static int addNameSet(String key, String[] values){
		int res = -1;
		// Returns -1 without calling native code when the key is null or empty or the array is
		// null or empty; individual array elements are not checked.
		if(TextUtils.isEmpty(key)){
			LogUtil.logw("empty label name in addNameSet in PocketJNIInterface");
		}else if(values == null || values.length == 0){
			LogUtil.logw("empty String array in addNameSet in PocketJNIInterface");
		}else{
			try{
				res = pocketJNISetVar(key, values);
			} catch( UnsatisfiedLinkError err){
				LogUtil.logw("Pocket addNameSet UnsatisfiedLinkError:"+err);
			}
		}
		return res;
	}

	
	/**
	 * 调用pocketJNIDecoderDestroy
	 */
	public static void destroyDecoder(){
		try{
			pocketJNIDecoderDestroy();
		}catch( UnsatisfiedLinkError err){
			LogUtil.logw("Failed to pocketJNIDecoderDestroy:" + err.getMessage());
			err.printStackTrace();
		}
	}
	
	/**
	 * release pocket model
	 */
	public static void destroyModel(){
		try{
			pocketJNIDestroyModel();
		}catch( UnsatisfiedLinkError err){
			LogUtil.logw("UnsatisfiedLinkError thrown in  pocketJNIDestroyModel:" + err.getMessage());
			err.printStackTrace();
		}
	}

	
	/**
	 * 调用pocketJNIDecoderInit
	 */
	public static int initDecoder(FileDescriptor netfd, long syntabOffset){
		int res = -1;
		try {
			// The second argument is forwarded as the native wordTableLength parameter.
			res = pocketJNIDecoderInit(netfd, syntabOffset);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIDecoderInit:" + err.getMessage());
			err.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 调用pocketJNIStartDecode
	 */
	public static int startDecode(){
		int res = -1;
		try {
			res = pocketJNIStartDecode();
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIStartDecode:" + err.getMessage());
			err.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 添加数据
	 * @param offset 未使用
	 */
	public static int setData(short [] buf, int bufLength, int offset ){
		int res = -1;
		try {
			// The offset argument is ignored and last is always false, so audio fed through this
			// method is never flagged to the native side as the final chunk.
			res = pocketJNISetData(buf, bufLength, false);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNISetData:" + err.getMessage());
			err.printStackTrace();
		}
		return res;
	}

	/**
	 * 获取decode的结果
	 */
	public static int getResult(byte [] result, int[] resLength, float[] confi){
		//confi,置信度
		int res = -1;
		try {
			// The three arrays go to native code as they are; the wrapper neither allocates nor
			// reads them and only returns the native int, or -1 on a link failure.
			res = pocketJNIGetResult(result, resLength, confi);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIDecoderDestroy:" + err.getMessage());
			err.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 设置最大识别时间
	 */
	public static void setMaxTimeInMilliSec(int ms){
		try {
			pocketJNISetMaxTimeInMilliSec(ms);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNISetMaxTimeInMilliSec:" + err.getMessage());
			err.printStackTrace();
		}
	}
	
	/**
	 * 设置vad是否有效
	 */
	public static void setVadEnabled(boolean enabled){
		try {
			pocketJNISetVadEnabled( enabled );
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to setVadEnabled:" + err.getMessage());
			err.printStackTrace();
		}
	}
	
	public static void setHTKDir(String path){
		try {
			pocketJNISetHTKDir(path);
		} catch (UnsatisfiedLinkError err) {
			// Unlike the other wrappers, this one logs through android.util.Log with TAG and
			// leaves out the error message.
			Log.e(TAG, "Failed to pocketSetSavePlp");
			err.printStackTrace();
		}
	}

	public static void setUtterance(String text) {
		try {
			pocketJNISetUtterance(text);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNISetUtterance:" + err.getMessage());
			err.printStackTrace();
		}
	}

	public static String getGramTxt(FileDescriptor netfd, long netOffset) {
		// A null result can mean either a link failure or a null returned by the native call;
		// callers cannot tell the two apart.
		String res = null;
		try {
			res = pocketJNIGetGramTxt(netfd, netOffset);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIGetGramTxt:" + err.getMessage());
			err.printStackTrace();
		}
		return res;
	}
	

	/**
	 * Both thresholds are forwarded unchanged, with no range check on the Java side.
	 */
	public static void setVadThreshold(int head, int back){
		try {
			pocketJNISetVadThreshold(head, back);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNISetVadThreshold:" + err.getMessage());
			err.printStackTrace();
		}
	}
	

}
