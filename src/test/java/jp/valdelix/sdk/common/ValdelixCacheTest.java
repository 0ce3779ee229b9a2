/*
 * Checks that a ValdelixCache entry stored with a lifetime of 1 is gone after 1.1 s of sleep,
 * while an entry stored without a lifetime is still returned.
 */
package jp.valdelix.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ValdelixCacheTest {

	@Test
	public void anEntryIsGoneOnceItsLifetimeIsOver() throws Exception {
		ValdelixCache.setCache("kept", "a");
		ValdelixCache.setCache("short", "b", 1);
		assertEquals("b", ValdelixCache.getCache("short"));
		Thread.sleep(1100);
		assertNull(ValdelixCache.getCache("short"));
		assertEquals("a", ValdelixCache.getCache("kept"));
	}
}
