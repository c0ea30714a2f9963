package common.config.tools.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * 替身（stand-in）：代替配置中心客户端 ConfigTools3。
 * 启动时读取 classpath 上的 config.properties 一次，同名的系统属性优先。
 */
public class ConfigTools3 {
	private static final Properties properties = new Properties();

	static {
		try (InputStream in = ConfigTools3.class.getResourceAsStream("/config.properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, properties.getProperty(key, defaultValue));
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
