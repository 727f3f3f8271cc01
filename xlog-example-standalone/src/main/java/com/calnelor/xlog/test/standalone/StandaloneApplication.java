/*
 * Starts the example as a Spring Boot application; its component scan registers the controller and
 * listener in this package.
 */
package com.calnelor.xlog.test.standalone;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class StandaloneApplication {

	public static void main(String[] args) {
		SpringApplication.run(StandaloneApplication.class, args);
	}
}
