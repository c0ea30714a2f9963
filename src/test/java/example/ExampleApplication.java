/*
 * Boots a Spring MVC app that scans both the example package and the library package, so the
 * library's aspects and the example controller load together. It also registers
 * ResponseCryptFilter and a lambda filter that records when each request arrives.
 */
package example;

import common.web.tools.filter.crypt.filter.ResponseCryptFilter;

import javax.servlet.Filter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

/**
 * 示例宿主：加载本库的 Spring MVC 应用（嵌入式 Tomcat，端口 8080）
 */
@SpringBootApplication(scanBasePackages = {"example", "common.web.tools"})
public class ExampleApplication {

	@Bean
	public ResponseCryptFilter responseCryptFilter() {
		// Spring Boot registers a Filter bean for all URLs with the lowest precedence, so it runs
		// after the arrival-time filter below.
		return new ResponseCryptFilter();
	}

	/** 请求到达时间，在 ResponseCryptFilter 之前设置，启用 QPS 统计 */
	@Bean
	public FilterRegistrationBean<Filter> requestArrivalTimeFilter() {
		FilterRegistrationBean<Filter> bean = new FilterRegistrationBean<>((request, response, chain) -> {
			// Stored as a Long of epoch milliseconds.
			request.setAttribute("RequestArrivalTime", System.currentTimeMillis());
			chain.doFilter(request, response);
		});
		// Highest precedence puts this filter at the head of the chain, which is what guarantees
		// the order.
		bean.setOrder(Ordered.HIGHEST_PRECEDENCE);
		return bean;
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
