package com.evrovan.speech.stubs;

import com.sohu.inputmethod.voice.encrypt.EncryptIMEInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the native cookie encryption (libencrypt_sogou_v00): encryptSource writes the
 * query as URL-safe Base64, a reversible encoding that is safe in an HTTP header and that
 * SpeechServerStub reads back.
 */
@Implements(value = EncryptIMEInterface.class, isInAndroidSdk = false)
public class ShadowEncryptIMEInterface {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int encryptSource(byte[] source, byte[] out) {
        byte[] enc = Base64.getUrlEncoder().encode(source);
        int length = Math.min(enc.length, out.length);
        System.arraycopy(enc, 0, out, 0, length);
        return length;
    }

    /** What the server stand-in does with the S-COOKIE header. */
    public static String decode(String cookie) {
        return new String(Base64.getUrlDecoder().decode(cookie), StandardCharsets.UTF_8);
    }
}
