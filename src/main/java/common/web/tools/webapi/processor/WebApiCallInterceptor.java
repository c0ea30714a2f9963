/*
 * Around advice for methods marked WebApiCall. It counts the request, rejects clients whose appVer
 * is below the annotation's minVersion, times the call and sets Cache-Control on the response. Any
 * failure leaves as an ApiException. The advised method must take the servlet request and response
 * as its first two arguments.
 */
package common.web.tools.webapi.processor;

import comm.base.tools.api.exception.ApiException;

import common.base.tools.stat.StatTools;
import common.web.tools.http.HttpTools;
import common.web.tools.webapi.annotation.WebApiCall;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Aspect
public class WebApiCallInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(WebApiCallInterceptor.class);

    @Pointcut("@annotation(common.web.tools.webapi.annotation.WebApiCall)")
    public void webApiCall() {
    }

    /**
     * The annotation instance is bound as wac, so each call reads that method's own minVersion and
     * cacheControl.
     */
    @Around("common.web.tools.webapi.processor.WebApiCallInterceptor.webApiCall()&&@annotation(wac)")
    public Object apiRun(ProceedingJoinPoint pjp, WebApiCall wac) throws ServletException, IOException, ApiException {
        String apiName = getApiName(pjp);        //api-ping
        String apiPath = getApiPath(pjp);        //api/ping
        StatTools.addReq(apiName);

        HttpServletRequest request = getRequest(pjp);
        getResponse(pjp);
        HttpTools.getRemoteHost(request);

        // The version check sits inside the try, so its ApiException is logged and then rethrown
        // unchanged by the catch below.
        try {
            if (wac.minVersion() > 0) {
                Long appVer = HttpTools.getLongParameter(request, "appVer");
                // A missing appVer fails the same way as an old one; for example, with minVersion
                // 300 and appVer 250 the call is refused with code -999999.
                if (appVer == null || appVer < wac.minVersion()) {
                    throw new ApiException(-999999, "Unsupported version");
                }
            }

            StatTools.startTimer(apiName);
            Object retVal = pjp.proceed();
            StatTools.stopTimer(apiName);

            // For example, cacheControl 60 yields the header "max-age=60". The header is only set
            // on success, after the target method has returned.
            if (wac.cacheControl() > 0) {
                getResponse(pjp).setHeader("Cache-Control", "max-age=" + wac.cacheControl());
            }

            return retVal;
        } catch (Throwable throwable) {
            logger.error("API:[{}] Exception:[{}]", apiPath, throwable.toString());
            if (throwable instanceof ApiException) {
                throw (ApiException) throwable;
            }
            throw new ApiException(-999, "Internal error");
        }
    }

    /**
     * Casts the first argument blindly, so a method whose first parameter is not the request fails
     * with ClassCastException.
     */
    public HttpServletRequest getRequest(JoinPoint jp) {
        return (HttpServletRequest) jp.getArgs()[0];
    }

    public HttpServletResponse getResponse(JoinPoint jp) {
        return (HttpServletResponse) jp.getArgs()[1];
    }

    public String getApiName(JoinPoint jp) {
        String apiName = getRequest(jp).getRequestURI();

        // Drops the first character as the leading slash and turns the remaining slashes into
        // dashes, so "/api/ping" becomes "api-ping", the key used for StatTools.
        apiName = apiName.substring(1).replace("/", "-");

        return apiName;
    }

    public String getApiPath(JoinPoint jp) {
        return getRequest(jp).getRequestURI();
    }
}
