/*
 * Boots the Spring application. @SpringBootApplication scans this package, so the mapper,
 * controller and batch configuration beside it are registered.
 */
package com.calnelor.xlog.test.mybatis;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MyBatisApplication {

    public static void main(String[] args) {
        SpringApplication.run(MyBatisApplication.class, args);
    }
}
