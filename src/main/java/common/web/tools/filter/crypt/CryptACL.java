/*
 * Answers the response encryption's per-URL and per-content-type questions. URL lists are read
 * from ConfigTools3 on every call.
 */
package common.web.tools.filter.crypt;

import com.google.common.base.Splitter;

import common.config.tools.config.ConfigTools3;

/**
 * 加密的访问控制，URL 列表以逗号分隔
 */
public class CryptACL {

	/** 返回消息不做任何处理的 URL */
	public static boolean isResponseCryptDisable(String url) {
		return isListed("crypt.response.disable.urls", url);
	}

	/** 不在 crypt.disable.urls 中的 URL 才加密 */
	public static boolean isCryptEnable(String url) {
		return !isListed("crypt.disable.urls", url);
	}

	/** 非 JSON 的返回（文件、图片等）原样返回 */
	public static boolean isContentTypeFile(String contentType) {
		// Null gives false, as does any type containing "json", such as
		// application/json;charset=UTF-8; image/png gives true.
		return contentType != null && !contentType.contains("json");
	}

	private static boolean isListed(String key, String url) {
		// Matches whole entries after trimming, case-sensitively: with "/a, /b" the URL "/b" is
		// listed but "/b/" is not.
		return Splitter.on(',').trimResults().splitToList(ConfigTools3.getString(key, "")).contains(url);
	}
}
