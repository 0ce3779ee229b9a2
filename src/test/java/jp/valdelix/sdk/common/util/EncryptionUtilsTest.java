/*
 * Checks that encryptAES128 gives the same upper-case hex for the same key and text, and that
 * decryptAES128 returns the text with the right key and null with another key.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncryptionUtilsTest {

	@Test
	public void sameKeyAndTextGiveTheSameUpperHexThatDecryptsBack() {
		String cipher = EncryptionUtils.encryptAES128("userid0519", "user42");
		assertEquals(cipher, EncryptionUtils.encryptAES128("userid0519", "user42"));
		// 32 hex digits are 16 bytes, one AES block for this six-character text.
		assertTrue(cipher, cipher.matches("[0-9A-F]{32}"));
		assertEquals("user42", EncryptionUtils.decryptAES128("userid0519", cipher));
	}

	@Test
	public void aCipherTextThatTheKeyDoesNotOpenDecryptsToNull() {
		assertNull(EncryptionUtils.decryptAES128("opened0519", EncryptionUtils.encryptAES128("userid0519", "user42")));
	}
}
