package com.evrovan.speech.authentication;

/**
 * 鉴权错误码
 */
public interface AutenticationErrorCode {
}
