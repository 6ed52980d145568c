/*
 * Gives the device identifier, taken unchanged from SogouSpeechUUID.id for the given context.
 */
package com.evrovan.speech.authentication;

import android.content.Context;

import com.evrovan.speech.utils.SogouSpeechUUID;

/**
 * 设备标识
 */
public class DeviceUtil {
    public static String getIdentifier(Context context) {
        return SogouSpeechUUID.id(context);
    }
}
