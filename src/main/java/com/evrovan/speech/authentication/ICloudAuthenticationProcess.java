/*
 * Starts a cloud authentication for a query, reporting through the given listener.
 */
package com.evrovan.speech.authentication;

/**
 * 云端鉴权流程
 */
public interface ICloudAuthenticationProcess {
    void performClouodAuthenticate(CloudAuthenticationQuery query, ICloudAuthenticationListener listener);
}
