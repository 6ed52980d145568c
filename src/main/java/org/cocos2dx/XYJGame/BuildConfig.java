package org.cocos2dx.XYJGame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.morfirtech.haoxia";
    public static final String BUILD_TYPE = "quick";
    public static final String FLAVOR = "haoxia";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.1.5";
    public static final String SDK_NAME = "QUICK";
}
