/*
 * Wraps each response so that, when the request gives a protocol version in "v" (or "prot") and
 * the URL is not excluded, the body produced downstream is captured and wrapped in a signed JSON
 * envelope before it is written to the real stream. The envelope is encrypted only when the URL
 * and protocol allow it. The body may be served from, or stored in, the response cache under the
 * request attributes "CacheKey", "UseCache" and "serverTimeField". All other requests pass
 * straight through. In the finally block, a request with an arrival-time attribute is reported to
 * the QPS statistics tool with its status, errCode, errMsg and elapsed time.
 */
package common.web.tools.filter.crypt.filter;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import common.base.tools.statistics.ApiQpsStatisticsTools;
import common.base.tools.sys.SystemTools;
import common.web.tools.filter.common.WebResponseWrapper;
import common.web.tools.filter.crypt.CryptACL;
import common.web.tools.filter.crypt.CryptMsgTools;
import common.web.tools.filter.crypt.ResponseCacheTool;
import common.web.tools.filter.crypt.model.ApiCryptMsg;
import common.web.tools.filter.crypt.model.ApiCryptMsg4Live;
import common.web.tools.http.HttpTools;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 对返回的消息进行加密处理，对应 Request的 v 字段
 */
public class ResponseCryptFilter extends OncePerRequestFilter {
	private static final Logger logger = LoggerFactory.getLogger(ResponseCryptFilter.class);

	/**
	 * Shared Gson instance, used both to parse the plain body for statistics and to serialise the
	 * envelopes.
	 */
	private Gson gson = new Gson();

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
	    Long requestArrivalTime = null;
		// Stays empty unless the body is parsed below, so on pass-through and file responses the
		// statistics get "null" for errCode and errMsg.
		Map responseMap = new ConcurrentHashMap();
		Object obj = request.getAttribute("RequestArrivalTime");
		// A missing attribute stays null; a value of another type throws ClassCastException, which
		// is swallowed, so no statistics are recorded for that request.
		try {
		    requestArrivalTime = (Long) obj;
		}catch (Throwable e) {
		}
		try {
			//1. 获取协议版本
			String v = request.getParameter("v");
			if (Strings.isNullOrEmpty(v)) {
				v = request.getParameter("prot");
			}

			// BooleanUtils.toBoolean also accepts values such as "yes" and "on"; a missing header
			// gives false.
			boolean isGetServerTime = BooleanUtils.toBoolean(request.getHeader("GetServerTime"));  //是否更新服务器时间
			if (isGetServerTime) {
				response.addHeader("ServerTimeMS", Long.toString(System.currentTimeMillis()));
			}
			//客户端时间
			long clientTime = NumberUtils.toLong(request.getHeader("ClientTimeMS"), 0);
			//响应时一起返回
			if (clientTime > 0) {
				// Echoed only when the header parses to a positive number; a missing or
				// non-numeric header becomes 0 and is skipped.
				response.addHeader("ClientTimeMS", Long.toString(clientTime));
			}

			//2. 判断是否需要对返回消息进行加密
			String url = HttpTools.getRequestURI(request);
			if (!Strings.isNullOrEmpty(v) && !CryptACL.isResponseCryptDisable(url)) {
				// The real stream is taken before the chain runs, because the wrapper buffers
				// everything downstream writes and only the final envelope goes to the client.
				OutputStream out = response.getOutputStream();

				WebResponseWrapper wrapper = new WebResponseWrapper(response);
				filterChain.doFilter(request, wrapper);

				//如果返回类型为 FILE 类则不支持加密和转换（涵盖 IMAGE）
				if (CryptACL.isContentTypeFile(wrapper.getContentType())) {
					// File and image bodies are copied through unchanged, with no envelope and no
					// caching.
					out.write(wrapper.getData());
                    return;
				}

				// May replace the captured body with a cached one; the chain has still run in that
				// case.
				byte[] data = getData(wrapper, request, response, isGetServerTime, url, v);

				if (Objects.nonNull(data)) {
					// The plain body is parsed only so the finally block can read errCode and
					// errMsg.
					responseMap = gson.fromJson(new String(data), Map.class);
				}

				String cryptMsg = encryptMsg(url, v, data);
				// The envelope is always sent as UTF-8 bytes.
				data = cryptMsg.getBytes("utf-8");
				out.write(data);
			} else {
				// With no version, or for an excluded URL, the response is left unwrapped.
				filterChain.doFilter(request, response);
			}
		}finally {
		    // Runs even when the chain throws, so failed requests are still counted.
		    if (requestArrivalTime!=null) {
                String apiName = request.getRequestURI();
                String serverAddress = request.getLocalAddr();
                String serverPort = String.valueOf( request.getLocalPort() );
                String httpResponseCode = String.valueOf( response.getStatus() );
                String errCode = String.valueOf( responseMap.get("errCode") );
                String errMsg = String.valueOf( responseMap.get("errMsg") );
                // Milliseconds since arrival; for example, arrival 1000 and now 1250 gives 250.
                long duration = System.currentTimeMillis()- requestArrivalTime;

                ApiQpsStatisticsTools.statisticRequests(apiName, serverAddress, serverPort, httpResponseCode, errCode, errMsg, duration);
            }
        }
	}

	@Override
	public void destroy() {
	}

	/**
	 * Picks the body to send. With GetServerTime set, a cache hit is returned as stored, since the
	 * client reads the time from the ServerTimeMS header. Without it, a cache hit first has its
	 * server-time field overwritten with the current time. On a miss, the captured body is used
	 * and stored under the key. An empty key disables storing.
	 */
	private byte[] getData(WebResponseWrapper wrapper, HttpServletRequest request, HttpServletResponse response,
			boolean isGetServerTime, String url, String v) throws IOException {
		byte[] data;
		String key = getKey(request);
		String msg = getCache(request, key);
		if (isGetServerTime) {
			if (StringUtils.isNotEmpty(msg)) {
				data = msg.getBytes("utf-8");
			} else {
				data = wrapper.getData();
				if (StringUtils.isNotEmpty(key)) {
					ResponseCacheTool.put(key, new String(data, "utf-8"));
				}
			}
		} else {
			if (StringUtils.isEmpty(msg)) {
				data = wrapper.getData();
				msg = new String(data, "utf-8");
				if (StringUtils.isNotEmpty(key)) {
					ResponseCacheTool.put(key, msg);
				}
			} else {
				msg = updateServerTime(request, msg);
				data = msg.getBytes();
			}
		}
		return data;
	}

	/**
	 * Returns an empty string when the attribute is absent, which turns off both cache reads and
	 * cache writes.
	 */
	private String getKey(HttpServletRequest request) {
		Object obj = request.getAttribute("CacheKey");
		return obj == null ? "" : obj.toString();
	}

	/**
	 * The cache is read only when the "UseCache" attribute's text parses as true and the key is
	 * non-empty; a missing entry trims to "".
	 */
	private String getCache(HttpServletRequest request, String key) {
		Object obj = request.getAttribute("UseCache");
		boolean isUseCache = obj != null && Boolean.parseBoolean(obj.toString());
		String msg = "";
		if (isUseCache && !StringUtils.isEmpty(key)) {
			msg = StringUtils.trimToEmpty(ResponseCacheTool.get(key));
		}
		return msg;
	}

	/**
	 * 加签名、压缩、加密
	 * @param url 请求的URL地址(无参数部分)
	 * @param v 协议版本
	 * @param data
	 * @return  json 对象
	 * @throws IOException
	 */
	private String encryptMsg(String url, String v, byte[] data) throws IOException {
		String cryptMsg = "";

		// Chooses the envelope format from the protocol: payload/signature for the live format,
		// v/m/s/t/h otherwise.
		if( CryptMsgTools.isLiveMsg(v) ) {
			//视频直播协议格式，字段名:payload , signature(签名串)
			cryptMsg = getCryptMessage4Live(url, v, data);
		}else {
			//对请求的消息，加签名、压缩、加密后，封装为json格式字符串
			//字段名：v , m , s , t , h
			cryptMsg = getCryptMessage(url, v, data);
		}

		return cryptMsg;
	}

	/**
	 * 更新 API 返回【msg】中的【时间戳】字段,字段名取自 "serverTimeField" 属性
	 * @param request
	 * @param msg
	 * @return
	 */
	private String updateServerTime(HttpServletRequest request, String msg) {
		Object obj = request.getAttribute("serverTimeField");
		// An absent or empty field name leaves the message unchanged.
		String serverTimeField = obj == null ? "" : obj.toString();
		if (StringUtils.isNotEmpty(serverTimeField)) {
			return updateServerTime(msg, serverTimeField);
		}
		return msg;
	}

	/**
	 * Replaces the value by scanning the text, not by parsing JSON. It finds the first occurrence
	 * of fieldName and then the next ':'. It keeps everything up to that colon and appends the
	 * current millis. It skips the old value up to the next ',' or '}' and keeps the rest.
	 * Example: {"a":1,"ts":123} with "ts" becomes {"a":1,"ts":<now>}.
	 */
	private String updateServerTime(String json, String fieldName) {
		int pos = StringUtils.indexOf(json, fieldName);
		if (pos < 0) {
			return json;
		}
		StringBuilder builder = new StringBuilder();
		while (json.charAt(pos) != ':') {
			pos++;
		}
		builder.append(json, 0, pos + 1);
		builder.append(System.currentTimeMillis());
		// 值以 ',' 结束，若为最后一个字段则以 '}' 结束
		while (json.charAt(pos) != ',' && json.charAt(pos) != '}') {
			pos++;
		}
		// pos now sits on the ',' or '}' that ended the old value, so that character is kept.
		builder.append(json, pos, json.length());
		return builder.toString();
	}

	/**
	 * 通用协议格式，用于业务系统之间交换数据使用
	 * 添加版本信息
	 * @param url
	 * @param protocol
	 * @param data
	 * @return
	 */
	private String getCryptMessage(String url, String protocol, byte[] data) throws IOException {
		// With encryption off for this URL or protocol, v becomes "0" and m carries the plain
		// UTF-8 body.
		boolean cryptEnable = CryptACL.isCryptEnable(url);
		ApiCryptMsg msg = new ApiCryptMsg();

		msg.setH(SystemTools.getHostnameMD5());
		msg.setT(System.currentTimeMillis());

		if (cryptEnable && CryptMsgTools.isSupportCrypt(protocol)) {
			msg.setV(protocol);
			msg.setM(CryptMsgTools.encryptMsg(protocol, data));
		} else {
			msg.setV("0");
			msg.setM(new String(data, "UTF-8"));
		}
		// The signature always uses the request's protocol, even when v was set to "0", and covers
		// m whether it is encrypted or plain.
		msg.setS(CryptMsgTools.sign(protocol, msg.getM()));
		return gson.toJson(msg);
	}

	private String getCryptMessage4Live(String url, String prot, byte[] data) throws IOException{
		// Same rules as getCryptMessage, but with prot/payload/signature fields and no host or
		// timestamp.
		boolean cryptEnable = CryptACL.isCryptEnable(url);
		ApiCryptMsg4Live msg = new ApiCryptMsg4Live();

		if (cryptEnable && CryptMsgTools.isSupportCrypt(prot)) {
			msg.setProt(prot);
			msg.setPayload(CryptMsgTools.encryptMsg(prot, data));
		} else {
			msg.setProt("0");
			msg.setPayload(new String(data, "UTF-8"));
		}

		msg.setSignature(CryptMsgTools.sign(prot,msg.getPayload()));

		return gson.toJson(msg);
	}

}
