/*
 * Shared constant for building licence file paths from directory and name.
 */
package com.evrovan.speech.authentication;

import java.io.File;

/**
 * 鉴权设置
 */
public interface IAuthenticationSetting {
    String FILE_SEP = File.separator;
}
