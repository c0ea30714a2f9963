/*
 * Declares a method annotation, kept at runtime, that carries IP whitelist settings: an inline
 * list, a config entry name to look the list up by, and whether the client IP comes through a
 * proxy header.
 */
package common.web.tools.webapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 授权IP注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebApiAuthorizedIP {
    String authIps() default "";                        //直接指定授权IP白名单

    String authIpCfgName() default "api.ip.auth";              //授权IP地址所在的ConfigCenter配置名

    boolean useProxy() default false;                   //是否使用Proxy获取真实IP

    String proxyName() default "X-PROXY";               //代理服务器名称
}
