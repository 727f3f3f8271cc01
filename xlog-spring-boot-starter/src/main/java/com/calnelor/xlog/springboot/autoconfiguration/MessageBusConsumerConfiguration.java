/*
 * Registers a message-bus consumer interceptor when MessageBusConsumerInterceptor is on the
 * classpath and xlog.message-bus.consumer.enable is "true". The interceptor sends logs through the
 * injected LogSender under the configured store name.
 */
package com.calnelor.xlog.springboot.autoconfiguration;

import com.calnelor.phoenix.messagebus.model.MessageBusConsumerInterceptor;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.messagebus.model.impl.MessageBusConsumerInterceptorImpl;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(MessageBusConsumerInterceptor.class)
@AutoConfigureAfter(value = {
    XlogAutoConfiguration.class
})
@ConditionalOnProperty(prefix = "xlog.message-bus.consumer", name = "enable", havingValue = "true")
public class MessageBusConsumerConfiguration {

    private final XlogProperties xlogProperties;

    public MessageBusConsumerConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // Skipped if the context already holds a MessageBusConsumerInterceptor, so an application bean
    // of that type takes its place. The store name is read once, when this bean is created.
    @Bean
    @ConditionalOnMissingBean
    public MessageBusConsumerInterceptor messageBusConsumerInterceptor(LogSender logSender) {
        return new MessageBusConsumerInterceptorImpl(logSender, this.xlogProperties.getStoreName());
    }

}
