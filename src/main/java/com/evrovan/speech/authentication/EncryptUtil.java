package com.evrovan.speech.authentication;

import android.util.Base64;

import com.evrovan.speech.utils.AesCrypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the licence request body and decrypts the licence reply with AES and the key that
 * AesCrypto holds.
 */
public class EncryptUtil {

    /**
     * @param base64 true to give the cipher text Base64 encoded, false to give it as ISO-8859-1
     */
    public static String encrypt(byte[] content, boolean base64) throws GeneralSecurityException {
        // decrypt builds its own AES/ECB/PKCS5Padding cipher on the same key, so both sides must
        // stay in step or stored licences stop decrypting.
        byte[] enc = AesCrypto.encryptAes(content, AesCrypto.getKey());
        return base64 ? Base64.encodeToString(enc, Base64.NO_WRAP) : new String(enc, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * @param base64 true when content is Base64 text of the cipher text
     */
    public static String decrypt(byte[] content, boolean base64) throws GeneralSecurityException {
        byte[] enc = base64 ? Base64.decode(content, Base64.NO_WRAP) : content;
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AesCrypto.getKey(), "AES"));
        // A wrong key or corrupt data fails in doFinal with a GeneralSecurityException.
        return new String(cipher.doFinal(enc), java.nio.charset.StandardCharsets.UTF_8);
    }
}
