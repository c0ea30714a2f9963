/*
 * Marks a controller method for request counting and timing, and carries two per-method settings.
 * It is kept at runtime so that they can be read from the method while it runs.
 */
package common.web.tools.webapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * API 调用注解：请求计数与计时
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebApiCall {
    /**
     * In the example, minVersion 2 refuses appVer=1 and accepts appVer=2, so a client at the
     * minimum passes.
     */
    long minVersion() default 0;                        //客户端最低版本（appVer）

    /**
     * In the example, 60 yields the header max-age=60 on success; a refused call gets no header.
     */
    int cacheControl() default 0;                       //Cache-Control 的 max-age（秒）
}
