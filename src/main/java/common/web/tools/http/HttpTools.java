/*
 * Small request helpers: the path without the context path, the direct peer address, and a numeric
 * parameter read leniently.
 */
package common.web.tools.http;

import javax.servlet.http.HttpServletRequest;

public class HttpTools {

	/** 请求的URI，不含 context path */
	public static String getRequestURI(HttpServletRequest request) {
		// A context of "/app" and a URI of "/app/api/ping" give "/api/ping"; with the root context
		// the URI is unchanged.
		return request.getRequestURI().substring(request.getContextPath().length());
	}

	/** 对端地址 */
	public static String getRemoteHost(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/** 参数不存在或不是数字时返回 null */
	public static Long getLongParameter(HttpServletRequest request, String name) {
		try {
			// A missing parameter passes null to Long.valueOf, which throws NumberFormatException,
			// so that case is caught here too.
			return Long.valueOf(request.getParameter(name));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
