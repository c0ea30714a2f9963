/*
 * Runs the example app on a random port and checks the library end to end. It covers the
 * WebApiCall version check and Cache-Control, the synchronous and asynchronous REST clients, an
 * error handler that returns error statuses, and the IP whitelist read from a proxy header.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import common.web.tools.http.restClient.RestCallClient;
import common.web.tools.http.restClient.RestCallSync;
import common.web.tools.http.restClient.RestErrorHandler;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {
	@LocalServerPort
	private int port;

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private ExampleController controller;

	private String url(String path) {
		return "http://localhost:" + port + path;
	}

	@Test
	void webApiCallSetsCacheControlAndRefusesOldVersion() {
		// appVer 2 meets minVersion 2, so the call succeeds and carries the max-age set by
		// cacheControl 60.
		ResponseEntity<String> ok = rest.getForEntity("/api/ping?appVer=2", String.class);
		assertEquals(HttpStatus.OK, ok.getStatusCode());
		assertEquals("max-age=60", ok.getHeaders().getCacheControl());

		ResponseEntity<String> old = rest.getForEntity("/api/ping?appVer=1", String.class);
		// appVer 1 is refused; the refusal reaches the client as a 5xx status with no
		// Cache-Control header.
		assertTrue(old.getStatusCode().is5xxServerError());
		assertNull(old.getHeaders().getCacheControl());

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/ping");
		request.setParameter("appVer", "1");
		// Calling the bean directly still goes through the aspect proxy. ping does not declare the
		// checked ApiException, so the proxy wraps it in UndeclaredThrowableException.
		UndeclaredThrowableException refused = assertThrows(UndeclaredThrowableException.class,
				() -> controller.ping(request, new MockHttpServletResponse()));
		// -999999 marks an unsupported version, unlike the whitelist's -999998.
		assertEquals("ApiException[-999999]: Unsupported version", refused.getCause().toString());
	}

	@Test
	void postSyncAnswersTypedOrNull() throws Exception {
		// Sets up RestCallClient before postSync uses it.
		RestCallClient.init(10, 10, 2000);
		ExampleController.Answer request = new ExampleController.Answer();
		request.time = 42;
		request.setErrMsg("echo");
		// /api/echo returns the body it received, so the typed answer must carry the request's
		// fields.
		ExampleController.Answer answer = RestCallSync.postSync(url("/api/echo"), request, ExampleController.Answer.class);
		assertEquals(42, answer.time);
		assertEquals("echo", answer.getErrMsg());

		int closedPort;
		// Binding port 0 picks a free port; closing the socket at once leaves nothing listening
		// there, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// A refused connection gives null rather than an exception.
		assertNull(RestCallSync.postSync("http://localhost:" + closedPort + "/api/echo", request, ExampleController.Answer.class));
	}

	@Test
	void asyncHttpFactoryGetsAnswer() throws Exception {
		// get() blocks on the future until the response arrives.
		ResponseEntity<String> answer = new AsyncRestTemplate(RestCallClient.asyncHttpFactory())
				.getForEntity(url("/api/ping?appVer=2"), String.class).get();
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		// Without a protocol parameter the body is plain JSON containing ping's time field.
		assertTrue(answer.getBody().contains("\"time\""));
	}

	@Test
	void restErrorHandlerReturnsErrorStatus() {
		RestTemplate template = new RestTemplate();
		template.setErrorHandler(new RestErrorHandler());
		// With this handler a 404 comes back as a normal ResponseEntity, whereas RestTemplate's
		// default handler throws.
		assertEquals(HttpStatus.NOT_FOUND, template.getForEntity(url("/api/none"), String.class).getStatusCode());
	}

	private ResponseEntity<byte[]> logoVia(String proxyIp) {
		HttpHeaders headers = new HttpHeaders();
		// logo uses useProxy, so the whitelist checks this header's value rather than the socket
		// address; the test assumes the annotation's default proxyName is this header.
		headers.set("X-PROXY", proxyIp);
		return rest.exchange("/api/logo", HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
	}

	@Test
	void authorizedIpAllowsListedAndRefusesOthers() {
		ResponseEntity<byte[]> allowed = logoVia("127.0.0.1");
		assertEquals(HttpStatus.OK, allowed.getStatusCode());
		// Byte 1 of a PNG file is 'P', a quick check that image bytes came through unchanged.
		assertEquals('P', allowed.getBody()[1]);
		// This address is not on the whitelist, so the aspect refuses the call before logo runs.
		assertTrue(logoVia("10.1.2.3").getStatusCode().is5xxServerError());
	}
}
