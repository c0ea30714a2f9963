package common.web.tools.filter.crypt.v2;

/**
 * 接口中的方法，不要处理所有的异常，需要向上传递出去
 */
public interface ICryptProvider {
	  
	/**
	 * 协议
	 * @return
	 */
	String getProtocol();
	  
	/** 协议的配置属性，如是否压缩等 */
	String getProperty(String key);

	  
	/**加解密功能是否支持*/
	boolean isSupportCrypt();
	/** 签名验证是否支持 */
	boolean isSupportSignature();
	

	/**
	 * 数据加密
	 * @param msg 未加密的数据
	 * @return 加密后的数据
	 */
	String encrypt( String msg );
	/**
	 * 数据解密
	 * @param msg 加密后的数据
	 * @return 解密后的数据
	 */
	String decrypt( String msg );
	  
	/**
	 * 生成数据签名
	 * @param msg 需要签名的数据
	 * @return 签名后的数据
	 */
	String signature( String msg  );
	
	/**
	 * 检查数据的数字签名
	 * @param msg 接收到的数据msg
	 * @param sign 签名
	 * @return  返回是否验签通过
	 */
	boolean checkSignature( String msg ,String sign  );

}
