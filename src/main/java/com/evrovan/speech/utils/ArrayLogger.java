/*
 * Logs an array's length under a header, then each element with a one-based index; a null or empty
 * array logs nothing.
 */
package com.evrovan.speech.utils;

public class ArrayLogger {
	public static void  logArray(String[] arr, String header) {
		if(arr == null || arr.length == 0) return;
		LogUtil.log(header + ", arr.length:" + arr.length);
		for(int i = 0;i < arr.length;i++) {
			LogUtil.loge(String.format("%d th element: %s", i + 1, arr[i]));
		}
	}
}
