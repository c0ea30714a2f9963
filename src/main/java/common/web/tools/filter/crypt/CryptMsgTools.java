/*
 * Builds one AES provider per protocol named in crypt.protocols when the class first loads, and
 * keeps them in a map. The map is used to tell whether a protocol is live or can encrypt, to
 * encrypt a response body and to sign a message. Lookups use the exact protocol string, so a
 * protocol not in that list has no provider.
 */
package common.web.tools.filter.crypt;

import com.google.common.base.Splitter;

import common.config.tools.config.ConfigTools3;
import common.web.tools.filter.crypt.v2.AesCryptProvider;
import common.web.tools.filter.crypt.v2.ICryptProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * 按协议（crypt.protocols）压缩、加密、签名
 */
public class CryptMsgTools {
	private static final Map<String, ICryptProvider> providers = new HashMap<>();

	static {
		// The list is read only here; blank entries are skipped, and a name repeated in the list
		// replaces the earlier provider under the same key.
		for (String protocol : Splitter.on(',').trimResults().omitEmptyStrings().split(ConfigTools3.getString("crypt.protocols", ""))) {
			ICryptProvider provider = new AesCryptProvider(protocol);
			providers.put(provider.getProtocol(), provider);
		}
	}

	/** 是否为视频直播协议 */
	public static boolean isLiveMsg(String v) {
		ICryptProvider provider = providers.get(v);
		// False for an unknown protocol, and for any live value other than "true" in any letter
		// case.
		return provider != null && Boolean.parseBoolean(provider.getProperty("live"));
	}

	public static boolean isSupportCrypt(String protocol) {
		ICryptProvider provider = providers.get(protocol);
		return provider != null && provider.isSupportCrypt();
	}

	/** 协议要求压缩时先 gzip 再 Base64，然后加密 */
	public static String encryptMsg(String protocol, byte[] data) throws IOException {
		// Precondition: the protocol must have a provider, such as one isSupportCrypt accepted,
		// because the provider is used here without a null check.
		ICryptProvider provider = providers.get(protocol);
		String msg;
		// With compression the encrypted text is the Base64 of the gzip bytes, so a receiver
		// decrypts, Base64-decodes, then gunzips. Without it the body bytes are read as UTF-8
		// text.
		if (Boolean.parseBoolean(provider.getProperty("compress"))) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Closing the gzip stream at the end of try writes its trailer before the bytes are
			// read below.
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write(data);
			}
			msg = Base64.getEncoder().encodeToString(bytes.toByteArray());
		} else {
			msg = new String(data, StandardCharsets.UTF_8);
		}
		return provider.encrypt(msg);
	}

	/** 没有服务提供者或不支持签名时返回 "" */
	public static String sign(String protocol, String msg) {
		ICryptProvider provider = providers.get(protocol);
		return provider != null && provider.isSupportSignature() ? provider.signature(msg) : "";
	}
}
