/*
 * Logs a warning for a request whose duration reaches the configured slow threshold.
 */
package common.web.tools.statistics.scheduler;

import common.config.tools.config.ConfigTools3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebApiStatisticsReportTools {
    private static final Logger logger = LoggerFactory.getLogger(WebApiStatisticsReportTools.class);

    /**
     * 报告慢请求：耗时不小于 api.statistics.slow.ms（默认 1000）
     */
    public static void reportSlowRequest(String apiName, long time) {
        // The threshold is read and parsed on every call. With the default, 1000 ms is logged and
        // 999 ms is not; a non-numeric setting throws NumberFormatException.
        if (time >= Long.parseLong(ConfigTools3.getString("api.statistics.slow.ms", "1000"))) {
            logger.warn("Slow request API:[{}] time:[{}ms]", apiName, time);
        }
    }
}
