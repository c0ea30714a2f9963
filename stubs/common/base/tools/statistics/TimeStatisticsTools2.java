package common.base.tools.statistics;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身（stand-in）：代替基础库 common-base-tools 的 TimeStatisticsTools2，按当前线程计时。
 */
public class TimeStatisticsTools2 {
	private static final ThreadLocal<Map<String, Long>> timers = ThreadLocal.withInitial(HashMap::new);

	public static void startTimer(String name) {
		timers.get().put(name, System.currentTimeMillis());
	}

	/** @return 自 startTimer 起的毫秒数 */
	public static long stopTimer(String name) {
		Long start = timers.get().remove(name);
		return start == null ? 0 : System.currentTimeMillis() - start;
	}
}
