package common.web.tools.filter.crypt.model;

/**
 * 通用协议格式：v 协议版本, m 消息, s 签名, t 时间, h 主机
 */
public class ApiCryptMsg {
	/**
	 * The field names are the keys the tests read from the response (v, m, s, h), so renaming one
	 * changes the output. t stays 0 unless set.
	 */
	private String v;
	private String m;
	private String s;
	private long t;
	private String h;

	public void setV(String v) {
		this.v = v;
	}

	public String getM() {
		return m;
	}

	public void setM(String m) {
		this.m = m;
	}

	public void setS(String s) {
		this.s = s;
	}

	public void setT(long t) {
		this.t = t;
	}

	public void setH(String h) {
		this.h = h;
	}
}
