/*
 * Loads the native library FrequencyDomain in a static initializer, so it is in place before any
 * of the declared static native methods can run; all their work is done in native code.
 */
package com.evrovan.speech.utils;

public class InitJni {
	static {
	 System.loadLibrary("FrequencyDomain");
	}
	public InitJni() {
	}
	public static native int initAec();
	public static native int resetAec();
	public static native int aecProcess(int nearMic, short[] near_end, int near_length, short[] far_end,
						int far_length, short[] ref_out, short[] mic_out, int[] near_param,
						int[] far_param, int[] int_param, int[] res_param);
	
	public static native int setPara(int para, int value);
	
 
}
