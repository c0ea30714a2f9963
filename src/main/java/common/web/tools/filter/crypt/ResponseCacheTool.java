/*
 * A process-wide string cache shared by all callers. It holds up to 10000 entries and drops each
 * one 10 minutes after it was last written; get gives null for a missing or expired key.
 */
package common.web.tools.filter.crypt;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * 返回消息的缓存
 */
public class ResponseCacheTool {
	private static final Cache<String, String> cache = CacheBuilder.newBuilder()
			.maximumSize(10000)
			.expireAfterWrite(10, TimeUnit.MINUTES)
			.build();

	public static void put(String key, String value) {
		cache.put(key, value);
	}

	public static String get(String key) {
		return cache.getIfPresent(key);
	}
}
