/*
 * Spring configuration that registers a bean post-processor and an advice for SQS consumers, each
 * only when the application defines no bean of that type, and is ordered after
 * XlogAutoConfiguration.
 */
package com.calnelor.xlog.springboot.autoconfiguration.sqs;

import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xplat.aws.sqs.listener.AbsSQSListener;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when AbsSQSListener is on the classpath and xlog.sqs.consumer.enabled equals "true";
 * if the property is absent, nothing here is registered.
 */
@Slf4j
@Configuration
@ConditionalOnClass(AbsSQSListener.class)
@AutoConfigureAfter({ XlogAutoConfiguration.class })
@ConditionalOnProperty(prefix = "xlog.sqs", name = "consumer.enabled", havingValue = "true")
public class XlogSqsConsumerConfiguration {

    // Injected once through the constructor and handed to the advice below.
    private final XlogProperties xlogProperties;

    @Autowired
    public XlogSqsConsumerConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    @Bean
    @ConditionalOnMissingBean
    public XlogSqsConsumerBeanPostProcessor xlogSqsConsumerBeanPostProcessor() {
        return new XlogSqsConsumerBeanPostProcessor();
    }

    // The LogSender comes from the application context, so a bean of that type must exist when the
    // advice is created.
    @Bean
    @ConditionalOnMissingBean
    public XlogSqsConsumerAdvice xlogSqsConsumerAdvice(LogSender logSender) {
        return new XlogSqsConsumerAdvice(logSender, xlogProperties);
    }
}
