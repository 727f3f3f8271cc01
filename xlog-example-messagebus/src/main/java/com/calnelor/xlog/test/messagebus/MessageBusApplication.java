/*
 * Boots the Spring application; component scanning from this package registers the message-bus
 * controller.
 */
package com.calnelor.xlog.test.messagebus;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MessageBusApplication {

    public static void main(String[] args) {
        SpringApplication.run(MessageBusApplication.class, args);
    }
}
