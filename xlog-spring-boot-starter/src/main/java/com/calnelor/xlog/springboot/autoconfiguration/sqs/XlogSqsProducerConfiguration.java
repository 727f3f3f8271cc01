/*
 * Installs an xlog listener into SqsService when that class is present and both xlog.enabled and
 * xlog.sqs.producer.enabled are "true". The bean method builds a SqsProducerListenerImpl from the
 * shared LogSender, the store name and any SQS settings. It writes the listener into SqsService's
 * "_listener" field by reflection, logs the producer properties, and returns the same listener as
 * a bean. The configuration is ordered after XlogAutoConfiguration.
 */
package com.calnelor.xlog.springboot.autoconfiguration.sqs;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.core.model.setting.XlogSqsSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.sqs.model.impl.SqsProducerListenerImpl;
import com.calnelor.xplat.aws.sqs.SqsService;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.Lombok;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * xlog.sqs.producer
 * 对SqsService的listener进行了封装
 */
@Slf4j
@Configuration
@ConditionalOnClass(SqsService.class)
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "sqs.producer.enabled"}, havingValue = "true")
public class XlogSqsProducerConfiguration {
    private final XlogProperties xlogProperties;

    @Autowired
    public XlogSqsProducerConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // Skipped when a bean named xlogSqsProducerListener already exists; in that case the
    // reflective assignment below does not happen either.
    @Bean("xlogSqsProducerListener")
    @ConditionalOnMissingBean(name = "xlogSqsProducerListener")
    public MethodEventListener xlogSqsProducerListener(LogSender logSender,
                                                       @Autowired(required = false) XlogSettings xlogSettings) {
        try {
            // Null when there is no XlogSettings bean or when its SQS part is null.
            XlogSqsSettings xlogSqsSettings = Optional.ofNullable(xlogSettings)
                    .map(XlogSettings::getSqs)
                    .orElse(null);
            MethodEventListener listener = new SqsProducerListenerImpl(logSender, xlogProperties.getStoreName(), xlogSqsSettings);
            // SqsService is referenced as a class literal; @ConditionalOnClass keeps this
            // configuration from loading when that class is absent.
            Field listenerField = SqsService.class.getDeclaredField("_listener");
            // Writes the listener into that field, with the Class object given as the target
            // argument; this hooks SqsService to xlog, separately from the returned bean.
            listenerField.set(SqsService.class, listener);
            // Serializes the configured producer properties with fastjson for the log. This runs
            // after the assignment, so the listener is already in place if this step throws.
            log.info(String.format("xlog.sqs.producer已启动... 参数: %s", JSON.toJSONString(xlogProperties.getSqs().getProducer())));
            return listener;
        } catch (Throwable ex) {
            // Any failure, including one from the logging step, is rethrown unchecked and stops
            // bean creation.
            throw Lombok.sneakyThrow(ex);
        }
    }
}
