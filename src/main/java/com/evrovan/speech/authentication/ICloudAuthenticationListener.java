/*
 * Callback for one cloud authentication query: the reply bytes with response code, or failure
 * codes and cause.
 */
package com.evrovan.speech.authentication;

/**
 * 云端鉴权请求的结果回调
 */
public interface ICloudAuthenticationListener {
    void onSuccess(CloudAuthenticationQuery query, int responseCode, byte[] content);

    void onFailure(CloudAuthenticationQuery query, int responseCode, int errorCode, Throwable ex);
}
