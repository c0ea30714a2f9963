/*
 * Response error handler that logs every response and reports no error for any status, so
 * RestTemplate raises no exception for 4xx or 5xx.
 */
package common.web.tools.http.restClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

public class RestErrorHandler extends DefaultResponseErrorHandler {

	private static Logger logger = LoggerFactory.getLogger(RestErrorHandler.class);
	
	@Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
		logger.info("++++++++++{}", response);
		// Since this returns false, RestTemplate never calls handleError.
		return false;
    }
 
	@Override
    public void handleError(ClientHttpResponse response) throws IOException {
		logger.info("++++++++++{}", response);
    }
}
