/*
 * Holds a live-protocol reply: the protocol name, the encrypted payload and its signature, which
 * the tests read back as the JSON keys prot, payload and signature.
 */
package common.web.tools.filter.crypt.model;

/**
 * 视频直播协议格式
 */
public class ApiCryptMsg4Live {
	private String prot;
	private String payload;
	private String signature;

	public void setProt(String prot) {
		this.prot = prot;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
