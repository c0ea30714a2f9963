/*
 * A Spring aspect that runs around each method annotated with WebApiAuthorizedIP. It lets the call
 * proceed only when the caller's IP is in a whitelist made from the annotation and from config.
 * The IP comes from a proxy header or the direct peer address, as the annotation chooses. A
 * refused call is logged and ends with ApiException before the method body runs.
 */
package common.web.tools.webapi.processor;

import com.google.common.base.Splitter;

import comm.base.tools.api.exception.ApiException;

import common.config.tools.config.ConfigTools3;
import common.web.tools.http.HttpTools;
import common.web.tools.webapi.annotation.WebApiAuthorizedIP;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Aspect
@Service
public class WebApiAuthorizedIPProcessor {
    private static final Logger logger = LoggerFactory.getLogger(WebApiAuthorizedIPProcessor.class);

    @Pointcut("@annotation(common.web.tools.webapi.annotation.WebApiAuthorizedIP)")
    public void webApiAuthorizedIPCall() {
    }

    @Around("common.web.tools.webapi.processor.WebApiAuthorizedIPProcessor.webApiAuthorizedIPCall()&&@annotation(waip)")
    public Object apiInvoke(ProceedingJoinPoint pjp, WebApiAuthorizedIP waip) throws Throwable {
        // Precondition: the annotated method's first parameter must be the HttpServletRequest, as
        // in ExampleController.logo, or this cast fails.
        HttpServletRequest request = (HttpServletRequest) pjp.getArgs()[0];
        //使用Proxy时，真实IP取自代理服务器的请求头
        String ip = waip.useProxy() ? request.getHeader(waip.proxyName()) : HttpTools.getRemoteHost(request);

        //白名单：authIps 与 ConfigCenter 中 authIpCfgName 的配置，逗号分隔
        String authIps = waip.authIps() + "," + ConfigTools3.getString(waip.authIpCfgName(), "");
        // Entries must match exactly after trimming. If the proxy header is absent, the IP is
        // null, which no entry equals, so the call is refused.
        if (!Splitter.on(',').trimResults().omitEmptyStrings().splitToList(authIps).contains(ip)) {
            logger.warn("API:[{}] Unauthorized IP:[{}]", request.getRequestURI(), ip);
            // The example test sees this refusal as a 5xx response.
            throw new ApiException(-999998, "Unauthorized IP");
        }

        // Reached only for a listed IP; the method's return value or exception passes through
        // unchanged.
        return pjp.proceed();
    }
}
