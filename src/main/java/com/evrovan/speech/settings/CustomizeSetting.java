/*
 * Holds process-wide static settings that any caller may read or replace without range checks: a
 * maximum audio time defaulting to 30, and a longitude and latitude defaulting to 116.33 and
 * 39.99.
 */
package com.evrovan.speech.settings;

public class CustomizeSetting {
	private static int maxAudioTime = 30;
	
	private static double longitude = 116.33;
	private static double latitude = 39.99;
	
	public static int getMaxAudioTime() {
		return maxAudioTime;
	}
	
	public static void setMaxAudioTime(int maxAudioTime) {
		CustomizeSetting.maxAudioTime = maxAudioTime;
	}

	public static double getLongitude() {
		return longitude;
	}

	public static double getLatitude() {
		return latitude;
	}

	public static void setLongitude(double longitude) {
		CustomizeSetting.longitude = longitude;
	}

	public static void setLatitude(double latitude) {
		CustomizeSetting.latitude = latitude;
	}
	
}
