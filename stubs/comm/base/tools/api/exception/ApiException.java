package comm.base.tools.api.exception;

/**
 * 替身（stand-in）：代替基础库 comm-base-tools 的接口异常。
 */
public class ApiException extends Exception {
	private final int code;

	public ApiException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	@Override
	public String toString() {
		return "ApiException[" + code + "]: " + getMessage();
	}
}
