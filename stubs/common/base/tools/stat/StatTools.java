package common.base.tools.stat;

import common.base.tools.statistics.TimeStatisticsTools2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stand-in）：代替基础库 common-base-tools 的 StatTools，按名称计数请求，按当前线程计时并记日志。
 */
public class StatTools {
	private static final Logger logger = LoggerFactory.getLogger(StatTools.class);

	private static final Map<String, AtomicLong> requests = new ConcurrentHashMap<>();

	public static void addReq(String name) {
		requests.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
	}

	public static void startTimer(String name) {
		TimeStatisticsTools2.startTimer(StatTools.class.getName() + name);
	}

	public static void stopTimer(String name) {
		long ms = TimeStatisticsTools2.stopTimer(StatTools.class.getName() + name);
		logger.info("Stat:[{}] requests:[{}] time:[{}ms]", name, requests.get(name), ms);
	}
}
