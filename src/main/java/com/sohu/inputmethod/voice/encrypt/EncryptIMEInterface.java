/*
 * Loads a native encryption library when the class initializes and exposes its single native call,
 * encryptSource, through a lazily created shared instance.
 */
package com.sohu.inputmethod.voice.encrypt;

public class EncryptIMEInterface {

    private static final boolean DEBUG = false;
    private int eNativeContext;
    private static final String TAG = "Encrypt";

    static {
        load();
        ELOGD("encrypt loaded");
    }

    public native int encryptSource(byte[] source, byte[] output);

    private EncryptIMEInterface() {
    }

    private static void load() {
        try {
            System.loadLibrary("encrypt_sogou_v00");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static private EncryptIMEInterface eInterface = null;

    static public EncryptIMEInterface getInterface() {
        if (null == eInterface)
            eInterface = new EncryptIMEInterface();
        return eInterface;
    }

    /**
     * Only the shared reference is dropped; the next getInterface call creates a new instance.
     */
    public void destroy() {
        eInterface = null;
    }

    private static void ELOGD(String msg) {
    }
}
