/*
 * Marks a method whose calls are timed under an API name; runtime retention lets apiName be read
 * when the method is called.
 */
package common.web.tools.webapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * API 耗时统计注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebApiStatistics {
    String apiName() default "";                        //为空时取请求的 URI
}
