/*
 * Starts the example Spring Boot service, scanning all of com.melmelor so that core beans such as
 * ApiRequestManager and ApiConfigService are registered.
 */
package com.melmelor.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例服务：订单及其明细，使用com.melmelor.core的基类
 *
 */
@SpringBootApplication(scanBasePackages="com.melmelor")
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class,args);
	}
}
