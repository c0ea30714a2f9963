package common.web.tools.http.model.response;

import comm.base.tools.api.model.ApiBaseResponse;

/**
 * 后面会取消掉
 * 
 * @Description 接口返回信息的抽象类
 */
@Deprecated
public class WebApiBaseResponse extends ApiBaseResponse {

}
