/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, producing and accepting
 * Base64 text. The static block registers the BouncyCastle provider, which supplies the
 * PKCS7Padding name. The key string's bytes serve as both the key and the IV, and an AES IV is 16
 * bytes, so the key must encode to exactly 16 bytes.
 */
package com.pellavo.mobile.util;

import android.util.Base64;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
	static {
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}

	public static String encrypt(String content, String key) {
		byte[] result = null;

		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
			SecretKeySpec k = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(key.getBytes()));
			result = c.doFinal(content.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Base64.DEFAULT inserts line breaks; the regex strips whitespace, asterisks, tabs and
		// newlines so the result is one line.
		return Base64.encodeToString(result, Base64.DEFAULT).replaceAll("[\\s*\t\n\r]", "");
	}

	public static String decrypt(String content, String key) {
		String result = "";

		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
			SecretKeySpec k = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(key.getBytes()));
			result = new String(c.doFinal(Base64.decode(content, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure, such as a wrong key or malformed Base64, yields an empty string rather than
		// an exception.
		return result;
	}
}
