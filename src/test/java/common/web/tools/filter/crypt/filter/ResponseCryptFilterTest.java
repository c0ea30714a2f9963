/*
 * Tests ResponseCryptFilter by running a real HttpServlet behind it in a MockFilterChain, so the
 * filter sees the content type and bytes as a servlet writes them. The assertions assume config in
 * which protocols "2" and "L1" have keys and sign keys, "2" compresses and "L1" is live. They also
 * assume that encryption is off for /api/echo and that response handling is off for /api/raw.
 */
package common.web.tools.filter.crypt.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import common.web.tools.filter.crypt.v2.AesCryptProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ResponseCryptFilterTest {
	/**
	 * Compact JSON with a numeric time field, which the cache test names as the server time field.
	 */
	private static final String BODY = "{\"errCode\":0,\"errMsg\":\"ok\",\"time\":1}";

	private final Gson gson = new Gson();

	/**
	 * A null name leaves the request without a protocol parameter, and such a request gets its
	 * body back unchanged.
	 */
	private static MockHttpServletRequest request(String uri, String name, String value) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		if (name != null) {
			request.addParameter(name, value);
		}
		return request;
	}

	/** 与容器一样经过过滤器调用 servlet，servlet 写出 body */
	private static MockHttpServletResponse filter(MockHttpServletRequest request, String contentType, byte[] body)
			throws Exception {
		HttpServlet servlet = new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.setContentType(contentType);
				resp.setContentLength(body.length);
				resp.getOutputStream().write(body);
			}
		};
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The chain calls the filter first and the servlet last; a MockFilterChain serves one
		// request, so each call builds a new one.
		new MockFilterChain(servlet, new ResponseCryptFilter()).doFilter(request, response);
		return response;
	}

	private Map<String, Object> envelope(MockHttpServletRequest request, String body) throws Exception {
		// Parsed as a generic map, so Gson turns JSON numbers into Double, which the cache test
		// casts.
		return gson.fromJson(filter(request, "application/json", body.getBytes(StandardCharsets.UTF_8))
				.getContentAsString(), Map.class);
	}

	@Test
	void encryptsSignsAndWrapsByProtocol() throws Exception {
		// Uses the request's protocol name, so it reads the same key and signKey from config and
		// can decrypt and verify what the filter produced.
		AesCryptProvider provider = new AesCryptProvider("2");
		Map<String, Object> msg = envelope(request("/api/ping", "v", "2"), BODY);
		String m = (String) msg.get("m");
		assertEquals("2", msg.get("v"));
		assertNotNull(msg.get("h"));
		// The signature covers the encrypted text m, not the plain body.
		assertTrue(provider.checkSignature(m, (String) msg.get("s")));
		// A one-character prefix changes the length, so the check must fail.
		assertFalse(provider.checkSignature(m, "0" + msg.get("s")));
		// Undoes the steps in reverse: decrypt, Base64-decode, then gunzip. This only works
		// because protocol "2" compresses.
		byte[] zipped = Base64.getDecoder().decode(provider.decrypt(m));
		assertEquals(BODY, new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8));

		AesCryptProvider live = new AesCryptProvider("L1");
		// The prot parameter selects the live envelope, whose keys are prot, payload and signature
		// instead of v, m and s.
		Map<String, Object> liveMsg = envelope(request("/api/ping", "prot", "L1"), BODY);
		assertEquals("L1", liveMsg.get("prot"));
		// The payload decrypts straight to the body, so "L1" is not compressed.
		assertEquals(BODY, live.decrypt((String) liveMsg.get("payload")));
		assertTrue(live.checkSignature((String) liveMsg.get("payload"), (String) liveMsg.get("signature")));

		// For /api/echo encryption is off: v becomes "0" and m carries the plain body, still
		// signed with the sign key of protocol "2".
		Map<String, Object> plain = envelope(request("/api/echo", "v", "2"), BODY);
		assertEquals("0", plain.get("v"));
		assertEquals(BODY, plain.get("m"));
		assertTrue(provider.checkSignature(BODY, (String) plain.get("s")));
	}

	@Test
	void passesBodyThroughUnchanged() throws Exception {
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff};
		// A binary image body, with bytes that are not valid UTF-8 text, must come back byte for
		// byte.
		assertArrayEquals(png, filter(request("/api/logo", "v", "2"), "image/png", png).getContentAsByteArray());
		// Without v the JSON is returned exactly as written.
		assertEquals(BODY, filter(request("/api/ping", null, null), "application/json", BODY.getBytes()).getContentAsString());
		// /api/raw is exempt from response handling, so even v=2 leaves the body unchanged.
		assertEquals(BODY, filter(request("/api/raw", "v", "2"), "application/json", BODY.getBytes()).getContentAsString());
	}

	@Test
	void answersTimeHeaders() throws Exception {
		MockHttpServletRequest request = request("/api/ping", null, null);
		// With GetServerTime set, the filter adds ServerTimeMS and echoes ClientTimeMS; the second
		// request, without these headers, gets neither.
		request.addHeader("GetServerTime", "true");
		request.addHeader("ClientTimeMS", "123");
		MockHttpServletResponse response = filter(request, "application/json", BODY.getBytes());
		assertTrue(Long.parseLong(response.getHeader("ServerTimeMS")) > 0);
		assertEquals("123", response.getHeader("ClientTimeMS"));

		response = filter(request("/api/ping", null, null), "application/json", BODY.getBytes());
		assertNull(response.getHeader("ServerTimeMS"));
		assertNull(response.getHeader("ClientTimeMS"));
	}

	private static MockHttpServletRequest cachedRequest() {
		MockHttpServletRequest request = request("/api/echo", "v", "2");
		// These are the attributes ExampleController.ping sets: they turn on caching under the key
		// "echo" and name the JSON field that receives the current server time.
		request.setAttribute("CacheKey", "echo");
		request.setAttribute("UseCache", "true");
		request.setAttribute("serverTimeField", "time");
		return request;
	}

	@Test
	void replaysCachedBodyWithNewTime() throws Exception {
		// Taken before the first call, so any time written by either request is at least this
		// value.
		long start = System.currentTimeMillis();
		// The first request stores a body with errMsg "ok" in the cache under "echo".
		envelope(cachedRequest(), BODY);
		// The second servlet writes a different body, yet the answer still has errMsg "ok", so the
		// cached body was replayed. Its time is refreshed, neither the stored 1 nor the new 2.
		Map<String, Object> answer = gson.fromJson(
				(String) envelope(cachedRequest(), "{\"errCode\":1,\"errMsg\":\"new\",\"time\":2}").get("m"), Map.class);
		assertEquals("ok", answer.get("errMsg"));
		assertTrue((Double) answer.get("time") >= start);
	}
}
