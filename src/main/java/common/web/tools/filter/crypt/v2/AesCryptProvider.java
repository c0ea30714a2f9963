/*
 * Implements one protocol's encryption and signing, reading its key and other settings from config
 * on every call rather than keeping them. encrypt puts a fresh 12-byte IV in front of the
 * ciphertext, and decrypt splits the decoded bytes at the same point. checkSignature recomputes
 * the HMAC and compares it in constant time.
 */
package common.web.tools.filter.crypt.v2;

import com.google.common.io.BaseEncoding;

import common.config.tools.config.ConfigTools3;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM 加解密（随机 IV 在前，Base64），HMAC-SHA256 签名（十六进制）。
 * 协议的配置属性为 crypt.&lt;protocol&gt;.&lt;name&gt;：key、signKey、compress、live
 */
public class AesCryptProvider implements ICryptProvider {
	/**
	 * decrypt relies on encrypt using this same length to find where the ciphertext starts.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * One shared generator; each message gets a new IV, since GCM must never reuse an IV with the
	 * same key.
	 */
	private static final SecureRandom random = new SecureRandom();

	private final String protocol;

	public AesCryptProvider(String protocol) {
		this.protocol = protocol;
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public String getProperty(String key) {
		// A missing setting gives an empty string, never null, so the isSupport checks can test
		// isEmpty.
		return ConfigTools3.getString("crypt." + protocol + "." + key, "");
	}

	@Override
	public boolean isSupportCrypt() {
		return !getProperty("key").isEmpty();
	}

	@Override
	public boolean isSupportSignature() {
		return !getProperty("signKey").isEmpty();
	}

	@Override
	public String encrypt(String msg) {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] data = doCipher(Cipher.ENCRYPT_MODE, iv, msg.getBytes(StandardCharsets.UTF_8), 0);
		// The layout is the IV, then the ciphertext with the 16-byte tag at its end. A 5-byte
		// message gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
	}

	@Override
	public String decrypt(String msg) {
		byte[] data = Base64.getDecoder().decode(msg);
		// The same array serves as the IV source (its first 12 bytes) and as input from offset 12.
		// A tampered value fails the GCM tag check and surfaces as IllegalStateException.
		return new String(doCipher(Cipher.DECRYPT_MODE, data, data, IV_LENGTH), StandardCharsets.UTF_8);
	}

	@Override
	public String signature(String msg) {
		try {
			// A new Mac per call lets threads sign at the same time, because a Mac instance holds
			// state while it works.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(getProperty("signKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return BaseEncoding.base16().lowerCase().encode(mac.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean checkSignature(String msg, String sign) {
		// Compares the UTF-8 bytes of the recomputed lowercase hex with the given text. Case
		// matters, so an uppercase signature does not match.
		return MessageDigest.isEqual(signature(msg).getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8));
	}

	/** IV 取自 iv 的前 IV_LENGTH 字节，处理 data 自 offset 起的部分 */
	private byte[] doCipher(int mode, byte[] iv, byte[] data, int offset) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The key's UTF-8 bytes are used directly as the AES key, so they must be 16, 24 or 32
			// bytes long, or this throws IllegalStateException. The tag is 128 bits.
			cipher.init(mode, new SecretKeySpec(getProperty("key").getBytes(StandardCharsets.UTF_8), "AES"),
					new GCMParameterSpec(128, iv, 0, IV_LENGTH));
			// The length is everything after the IV when decrypting, and the whole message when
			// encrypting, where offset is 0.
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
