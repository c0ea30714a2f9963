/*
 * Example endpoints for the library. ping uses WebApiCall and WebApiStatistics and sets the
 * request attributes ResponseCryptFilter reads for caching and server time. echo returns its JSON
 * body, and logo returns a small PNG behind the IP whitelist.
 */
package example;

import common.web.tools.http.model.response.WebApiBaseResponse;
import common.web.tools.webapi.annotation.WebApiAuthorizedIP;
import common.web.tools.webapi.annotation.WebApiCall;
import common.web.tools.webapi.annotation.WebApiStatistics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

	/**
	 * A public field, so it maps to the JSON key time; errMsg comes from the base response.
	 */
	public static class Answer extends WebApiBaseResponse {
		public long time;
	}

	@WebApiCall(minVersion = 2, cacheControl = 60)
	@WebApiStatistics
	@GetMapping("/api/ping")
	public Answer ping(HttpServletRequest request, HttpServletResponse response) {
		// CacheKey and serverTimeField are fixed, but UseCache is copied from the query and is
		// null when that parameter is absent.
		request.setAttribute("CacheKey", "ping");
		request.setAttribute("UseCache", request.getParameter("UseCache"));
		request.setAttribute("serverTimeField", "time");
		Answer answer = new Answer();
		// Epoch milliseconds; the field name matches serverTimeField above.
		answer.time = System.currentTimeMillis();
		return answer;
	}

	@PostMapping("/api/echo")
	public Answer echo(HttpServletRequest request, HttpServletResponse response, @RequestBody Answer body) {
		return body;
	}

	/**
	 * The request must remain the first parameter, because the whitelist aspect casts argument 0
	 * to HttpServletRequest.
	 */
	@WebApiAuthorizedIP(useProxy = true)
	@GetMapping(value = "/api/logo", produces = "image/png")
	public byte[] logo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a 2x2 all-black RGB image as PNG in memory.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}
}
