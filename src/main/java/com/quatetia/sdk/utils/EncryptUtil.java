/*
 * Static string helpers: DES encryption and decryption in CBC mode with PKCS5 padding, using the
 * fixed key and IV below and carrying ciphertext as Base64 text, plus a lowercase hex MD5 digest.
 * encryptDES and decryptDES mirror each other, so decryptDES only reads text that encryptDES
 * produced.
 */
package com.quatetia.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
	// DES密钥
    static final String iv = "IV______";      // 向量
    /**
     * Both strings become bytes in the platform default charset. DES needs an 8-byte key and CBC
     * an 8-byte IV, so each must stay eight single-byte characters or init fails.
     */
    static final String key = "KEY_____";     // 密钥
	
	/**
	 * 加密算法
	 */
	public static String encryptDES(String encrypt) {		
        try {
            IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());
            SecretKeySpec key2 = new SecretKeySpec(key.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key2, zeroIv);
            byte[] encryptedData = cipher.doFinal(encrypt.getBytes());
            // Base64.DEFAULT adds line breaks to long output and a trailing newline; decryptDES
            // decodes with the same flag.
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);

        } catch (Throwable e) {
        	// sneakyThrow rethrows the original exception unwrapped; the leading throw only tells
        	// the compiler this path ends.
        	throw sneakyThrow(e);
        }
    }
	
	/**
	 * 解密算法
	 */
	public static String decryptDES(String decrpt) {
		
        try {
            byte[] byteMi = Base64.decode(decrpt, Base64.DEFAULT);

            IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());
            SecretKeySpec key2 = new SecretKeySpec(key.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key2, zeroIv);
            byte decryptedData[] = cipher.doFinal(byteMi);

            return new String(decryptedData);
        } catch (Throwable e) {
        	throw sneakyThrow(e);
        }
    }

	/**
	 * Md5算法
	 */
	public static String md5(String value) {
		if(TextUtils.isEmpty(value)){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] valueByte = value.getBytes();
			md5.update(valueByte);
			byte[] resultByte = md5.digest();
			for (int i = 0; i < resultByte.length; i++) {
				// Pads one-digit bytes, e.g. 0x0a gives "0a", so a digest is 32 characters.
				if ((resultByte[i] & 0xff) < 0x10) {
					sb.append("0" + Integer.toHexString(resultByte[i] & 0xff));
				} else {
					sb.append(Integer.toHexString(resultByte[i] & 0xff));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sb.toString();

	}

	// 不声明地重新抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so a checked exception escapes
		// without a throws clause; the erased cast is never checked.
		throw (T) thrown;
	}
}
