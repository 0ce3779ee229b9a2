/*
 * Provides symmetric string encryption for stored values, plus a ROT13 letter rotation. Both AES
 * methods derive the key the same way, so decryptAES128 reverses encryptAES128 only when given the
 * same key string. Errors in either method come back as null rather than as exceptions.
 */
package jp.valdelix.sdk.common.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化ユーティリティ
 * AES128 (ECB) の暗号文は大文字の16進文字列で、同じ鍵と平文からは常に同じ暗号文になる
 * (暗号文を SharedPreferences のキーとしても使うため)
 */
public class EncryptionUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	// 任意の文字列から 128bit の鍵を作る
	private static SecretKeySpec makeKey(String key) throws Exception {
		// MD5 always yields 16 bytes, which turns any key string into a valid AES-128 key.
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
		return new SecretKeySpec(digest, "AES");
	}

	/**
	 * AES128 で暗号化する
	 * @return 暗号文 (大文字の16進), 失敗時は null
	 */
	public static String encryptAES128(String key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, makeKey(key));
			byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
			StringBuilder sb = new StringBuilder();
			for (byte b : encrypted) {
				sb.append(Utils.toHexString(b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * AES128 で復号する
	 * @return 平文, 鍵で開けない暗号文は null
	 */
	public static String decryptAES128(String key, String text) {
		try {
			// Reads two hex digits per byte. An odd length silently drops the last character, and
			// non-hex text throws, so the method returns null.
			byte[] encrypted = new byte[text.length() / 2];
			for (int i = 0; i < encrypted.length; i++) {
				encrypted[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, makeKey(key));
			return new String(cipher.doFinal(encrypted), UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * ROT13 変換
	 */
	public static String rot13(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Only ASCII letters rotate, and everything else passes through unchanged. Applying
			// rot13 twice gives back the input; for example, 'a' becomes 'n' and then 'a' again.
			if ((c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M')) {
				c += 13;
			} else if ((c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z')) {
				c -= 13;
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
