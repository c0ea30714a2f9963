package common.base.tools.sys;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * 替身（stand-in）：代替基础库 common-base-tools 的 SystemTools。
 */
public class SystemTools {

	/** 本机主机名的 MD5（十六进制） */
	public static String getHostnameMD5() {
		try {
			return DigestUtils.md5DigestAsHex(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}
}
