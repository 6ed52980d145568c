/*
 * Keeps one AES key, built from a UTF-8 string when the class loads, and encrypts byte arrays with
 * AES/ECB/PKCS5Padding; encryptAes takes its key as a parameter, such as the one getKey returns.
 */
package com.evrovan.speech.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

	private static byte[] key;
	
	static{
		try {
			// If UTF-8 were unsupported, the trace is printed and the key stays null.
			key = "AES_KEY_16_BYTES".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static byte[] getKey() {
		return key;
	}


	public static byte[] encryptAes(byte[] content, byte[] key)
			throws GeneralSecurityException {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		// Padding rounds the output up to whole 16-byte blocks, so 20 input bytes give 32.
		return cipher.doFinal(content);
	}

}
