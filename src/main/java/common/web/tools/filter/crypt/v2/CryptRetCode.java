/*
 * Return codes for the crypt module; its errors share the -999 prefix, such as -99910.
 */
package common.web.tools.filter.crypt.v2;

/**
 * 错误索引为 -999XX
 */
public class CryptRetCode {

	public static final int CRYPT_MOD = -999;
	
	//没有找到签名验证的服务提供者。
	public static final int CRYPT_ERR_NO_PROVIDER = -99910;
	public static final int CRYPT_ERR_SIGNATURE_FAILED = -99911;

}
