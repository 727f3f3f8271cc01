/*
 * Runs when xlog.message-bus.producer.enable is "true" and an MBClient bean is present. It builds
 * a MessageBusProducerInterceptor from the injected LogSender and the configured store name. It
 * then wraps that interceptor in a bean post-processor that replaces the MBClient bean with a
 * logging proxy.
 */
package com.calnelor.xlog.springboot.autoconfiguration;

import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.messagebus.model.MessageBusProducerInterceptor;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnBean(MBClient.class)
@AutoConfigureAfter(value = {
    XlogAutoConfiguration.class
})
@ConditionalOnProperty(prefix = "xlog.message-bus.producer", name = "enable", havingValue = "true")
public class MessageBusProducerConfiguration {

    private final XlogProperties xlogProperties;

    public MessageBusProducerConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // Backs off if an XlogMessageBusProducerBeanPostProcessor bean already exists. The interceptor
    // is built here, once, and shared by every MBClient the post-processor wraps.
    @Bean
    @ConditionalOnMissingBean
    public XlogMessageBusProducerBeanPostProcessor xlogMessageBusProducerBeanPostProcessor(
        LogSender logSender
    ) {
        return new XlogMessageBusProducerBeanPostProcessor(new MessageBusProducerInterceptor(
            logSender, this.xlogProperties.getStoreName()));
    }

}
