/*
 * Sends one cloud authentication query and returns the response object.
 */
package com.evrovan.speech.authentication;

/**
 * 云端鉴权协议
 */
public interface ICloudAuthenticationProtocol {
    CloudAuthenticationResponse cloudAuthenticate(CloudAuthenticationQuery query);
}
