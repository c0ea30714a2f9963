/*
 * Around advice for methods marked WebApiStatistics. It times the call and hands the elapsed time
 * to the slow-request report. It first resolves an API name from the annotation, the request URI
 * or the join point, then asks config whether statistics are on for that name. If the switch is
 * off, the method just runs.
 */
package common.web.tools.webapi.processor;

import com.google.common.base.Strings;

import common.base.tools.statistics.TimeStatisticsTools2;
import common.config.tools.config.ConfigTools3;
import common.web.tools.statistics.scheduler.WebApiStatisticsReportTools;
import common.web.tools.webapi.annotation.WebApiStatistics;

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
public class WebApiStatisticsProcessor {
    private static final Logger logger = LoggerFactory.getLogger(WebApiStatisticsProcessor.class);

    private static final String API_STATISTICS_SWITCH_KEY = "api.statistics";


    @Pointcut("@annotation(common.web.tools.webapi.annotation.WebApiStatistics)")
    public void webApiStatisticsCall() {
    }

    @Around("common.web.tools.webapi.processor.WebApiStatisticsProcessor.webApiStatisticsCall()&&@annotation(was)")
    public Object apiInvoke(ProceedingJoinPoint pjp, WebApiStatistics was) throws Throwable {
        String apiName = getApiName(pjp, was);

        // The switch is read once, so startTimer and stopTimer are always paired for the same
        // name.
        boolean isStatistics = getStatisticsSwitch(apiName);
        if (isStatistics) {
            TimeStatisticsTools2.startTimer(apiName);
        }

        // An exception from the target propagates as is, skipping stopTimer and the report.
        Object retVal = pjp.proceed();

        if (isStatistics) {
            //统计结束，并添加数据到统计报告中
            long time = TimeStatisticsTools2.stopTimer(apiName);
            WebApiStatisticsReportTools.reportSlowRequest(apiName, time);
        }

        return retVal;
    }

    private String getApiName(ProceedingJoinPoint pjp, WebApiStatistics was) {
        // An explicit apiName in the annotation takes priority over the request URI.
        String apiName = was.apiName();

        //如果在was中没有指定apiName，则尝试从request中动态获取apiPath
        if (Strings.isNullOrEmpty(apiName)) {
            apiName = getApiNameFromRequest(pjp);
        }

        //commerce/likeGoods
        if (!Strings.isNullOrEmpty(apiName)) {
            // Slashes become dashes here too, so an annotation value like "commerce/likeGoods"
            // gives "commerce-likeGoods".
            return apiName.replace("/", "-");
        }

        return pjp.toShortString();
    }

    private boolean getStatisticsSwitch(String apiName) {
        if (Strings.isNullOrEmpty(apiName)) {
            return false;
        }

        // For example, "commerce-likeGoods" gives the key "api.statistics.commerce-likeGoods".
        // That key wins when present; otherwise the global "api.statistics" applies, which
        // defaults to true.
        String key = String.format("%s.%s", API_STATISTICS_SWITCH_KEY, apiName);

        return ConfigTools3.getBoolean(key, ConfigTools3.getBoolean(API_STATISTICS_SWITCH_KEY, true));
    }

    private String getApiNameFromRequest(ProceedingJoinPoint pjp) {
        Object[] args = pjp.getArgs();
        // An empty result makes the caller fall back to pjp.toShortString().
        if (args.length == 0) {
            return "";
        }

        Object argFirst = args[0];
        if (argFirst instanceof HttpServletRequest) {
            String requestURL = ((HttpServletRequest) argFirst).getRequestURI();//uri: /commerce/likeGoods
            if (!Strings.isNullOrEmpty(requestURL)) {
                // Unlike WebApiCallInterceptor, the leading slash is only stripped if present;
                // "/commerce/likeGoods" becomes "commerce-likeGoods".
                if (requestURL.startsWith("/")) {
                    requestURL = requestURL.substring(1);
                }
                return requestURL.replace("/", "-");
            }
        }

        return "";
    }
}
