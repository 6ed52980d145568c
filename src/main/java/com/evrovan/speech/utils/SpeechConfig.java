/*
 * Eagerly created singleton reached through getInstance.
 */
package com.evrovan.speech.utils;

/**
 * 全局配置的单例
 */
public class SpeechConfig {
    private static final SpeechConfig instance = new SpeechConfig();

    private SpeechConfig() {
    }

    public static SpeechConfig getInstance() {
        return instance;
    }
}
