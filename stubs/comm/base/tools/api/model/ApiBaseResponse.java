package comm.base.tools.api.model;

/**
 * 替身（stand-in）：代替基础库 comm-base-tools 的接口返回基类。
 */
public class ApiBaseResponse {
	private int errCode;
	private String errMsg;

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
}
