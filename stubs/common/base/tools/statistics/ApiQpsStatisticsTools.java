package common.base.tools.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stand-in）：代替基础库 common-base-tools 的 QPS 统计上报，按 API 计数并记一行日志。
 */
public class ApiQpsStatisticsTools {
	private static final Logger logger = LoggerFactory.getLogger(ApiQpsStatisticsTools.class);

	private static final Map<String, AtomicLong> requests = new ConcurrentHashMap<>();

	public static void statisticRequests(String apiName, String serverAddress, String serverPort,
			String httpResponseCode, String errCode, String errMsg, long duration) {
		long count = requests.computeIfAbsent(apiName, k -> new AtomicLong()).incrementAndGet();
		logger.info("QPS api:[{}] count:[{}] server:[{}:{}] status:[{}] errCode:[{}] errMsg:[{}] duration:[{}ms]",
				apiName, count, serverAddress, serverPort, httpResponseCode, errCode, errMsg, duration);
	}
}
