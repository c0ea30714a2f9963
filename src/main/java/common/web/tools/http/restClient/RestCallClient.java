/*
 * Builds Spring request factories backed by Apache HttpClient: a blocking one for RestTemplate and
 * a non-blocking one for async use. Pool sizes and the timeout live in static fields that init can
 * overwrite. Each factory call builds a new client and pool from the values current at that
 * moment, so init only affects factories requested after it. The sync client adds a
 * plain-http-only pooling manager and a retry handler. The async client sets the same limits
 * directly on its builder.
 */
package common.web.tools.http.restClient;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsAsyncClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class RestCallClient {
    private static Logger logger = LoggerFactory.getLogger(RestCallClient.class);
    /**
     * Per-route limit equals the total, so a single host may take the whole pool.
     */
    private static int maxHttpConnectionTotal = 1000;    //连接池
    private static int maxHttpConnectionPerRoute = 1000;
    /**
     * Milliseconds, applied to all three timeouts.
     */
    private static int timeout = 1000;                      //超时参数，connectTimeout 连接超时、 socketTimeout socket超时、 requestTimeout 从连接池中获取连接的超时
    /**
     * HttpClient's first retry decision passes executionCount 1, so with this value of 1,
     * retryRequest returns false and a failed request is not retried.
     */
    private static int failbackRetry = 1;

    /**
     * 初始化rest连接池的配置信息
     */
    public static void init(int maxHttpConnectionTotal,int maxHttpConnectionPerRoute,int timeout) {
        // Values are stored without checks; a timeout of zero is replaced later in
        // getRequestConfig.
        RestCallClient.maxHttpConnectionTotal = maxHttpConnectionTotal;
        RestCallClient.maxHttpConnectionPerRoute = maxHttpConnectionPerRoute;
        RestCallClient.timeout = timeout;
    }

    /**
     * 获得连接池连接factory
     */
    public static ClientHttpRequestFactory syncHttpFactory() {
        // Every call creates a separate client with its own connection pool.
        return	new HttpComponentsClientHttpRequestFactory(getHttpSyncClient());
    }
 
    /**
     * 获得异步调用连接池
     */
    public static HttpComponentsAsyncClientHttpRequestFactory asyncHttpFactory(){
        return new HttpComponentsAsyncClientHttpRequestFactory(getHttpAsyncClient());
    }

    /**
     * 获得请求配置
     */
    private static RequestConfig getRequestConfig() {
        // In HttpClient a zero timeout means waiting forever; here it is reset to 1000, and the
        // static field itself is changed.
        if (timeout==0)  timeout = 1000;
        return RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .build();
    }

    /**
     * 获得连接管理器
     */
    private static PoolingHttpClientConnectionManager getConnectionManager() {
        Registry<ConnectionSocketFactory> registry =
                RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        connectionManager.setMaxTotal(maxHttpConnectionTotal);
        connectionManager.setDefaultMaxPerRoute(maxHttpConnectionPerRoute);
        return connectionManager;
    }

    /**
     * 获得同步调用的HttpClient
     */
    private static HttpClient getHttpSyncClient() {
        HttpClientBuilder builder = HttpClientBuilder.create();
        return builder.setDefaultRequestConfig(getRequestConfig())
            .setConnectionManager(getConnectionManager())
            .setRetryHandler(new HttpRequestRetryHandler(){
	          @Override
	          public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                    // Logs every retry decision with its attempt count and exception.
                    logger.info("HttpClient failback Retry:{}:{}",executionCount,exception);
                   if (executionCount < failbackRetry) {
                        return true;
                   }
                   return false;
                }
            })
            .build();
    }
    
    private static CloseableHttpAsyncClient getHttpAsyncClient(){
   	 // Uses the same timeout and pool limits, with no custom retry handler or scheme registry.
   	 return HttpAsyncClientBuilder.create().setDefaultRequestConfig(getRequestConfig())
   			.setMaxConnTotal(maxHttpConnectionTotal)
   			.setMaxConnPerRoute(maxHttpConnectionPerRoute)
   			.build();
    }

}
