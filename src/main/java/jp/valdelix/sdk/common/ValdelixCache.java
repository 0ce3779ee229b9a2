/*
 * Process-wide key-value cache in a static map. Every read or change of the map happens inside a
 * synchronized method, and expiry is checked lazily when getCache reads an entry.
 */
package jp.valdelix.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 内のメモリキャッシュ
 */
public class ValdelixCache {

	private static class CacheEntry {
		Object value;
		long expireTime; // ミリ秒, 0 は無期限
	}

	private static Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

	/**
	 * 無期限でキャッシュする
	 */
	public static void setCache(String key, Object value) {
		setCache(key, value, 0);
	}

	/**
	 * 指定秒数の間キャッシュする
	 */
	public static synchronized void setCache(String key, Object value, int keepSecond) {
		CacheEntry entry = new CacheEntry();
		entry.value = value;
		// A keepSecond of 0 or less means no expiry. Using 1000L keeps the product in long
		// arithmetic. Example: 30 seconds set at time T expires at T + 30000 ms.
		entry.expireTime = keepSecond > 0 ? System.currentTimeMillis() + keepSecond * 1000L : 0;
		cache.put(key, entry);
	}

	/**
	 * キャッシュを取得する (期限切れのものは削除して null を返す)
	 */
	public static synchronized Object getCache(String key) {
		CacheEntry entry = cache.get(key);
		if (entry == null) {
			return null;
		}
		// The boundary counts as expired, so a read at exactly T + 30000 removes the entry and
		// returns null.
		if (entry.expireTime != 0 && entry.expireTime <= System.currentTimeMillis()) {
			cache.remove(key);
			return null;
		}
		return entry.value;
	}

	public static synchronized void removeCache(String key) {
		cache.remove(key);
	}

	public static synchronized void removeAllCache() {
		cache.clear();
	}
}
