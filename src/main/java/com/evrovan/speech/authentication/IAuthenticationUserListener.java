/*
 * Callback reporting whether authentication succeeded, or why it failed, with a code.
 */
package com.evrovan.speech.authentication;

/**
 * 鉴权结果回调
 */
public interface IAuthenticationUserListener {
    void onAuthenticationSucceed();

    void onAuthenticationError(int reasonCode, String msg);
}
