/*
 * Installs an xlog listener into the RocketMQ client's DefaultMQProducerImpl. It only runs when
 * that class and BaseRmqMessage are both on the classpath and both xlog.enabled and
 * xlog.rocket-mq.producer.enabled are "true". The single bean method builds an
 * XlogRocketMqProducerListenerImpl from the shared LogSender, the configured store name and any
 * producer settings. It then writes that listener into the producer class's "_listener" field by
 * reflection and also returns it as a bean. The configuration is ordered after
 * XlogAutoConfiguration.
 */
package com.calnelor.xlog.springboot.autoconfiguration.rocketmq;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogRocketMqProducerSettings;
import com.calnelor.xlog.core.model.setting.XlogRocketMqSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.rocketmq.model.XlogRocketMqProducerListenerImpl;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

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
 * xlog.rocketmq.producer
 * 对DefaultMQProducerImpl的listener进行了封装
 */
@Slf4j
@Configuration
@ConditionalOnClass(name = {
        "org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl",
        "com.xfrcpls.xcomponent.xrmq.domain.model.BaseRmqMessage"
})
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "rocket-mq.producer.enabled"}, havingValue = "true")
public class XlogRocketMqProducerConfiguration {
    // Source of the store name handed to the listener.
    private final XlogProperties xlogProperties;

    @Autowired
    public XlogRocketMqProducerConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // Skipped when a bean named xlogRocketMqProducerListener already exists; in that case the
    // reflective assignment below does not happen either. XlogSettings is optional and may be
    // null.
    @Bean("xlogRocketMqProducerListener")
    @ConditionalOnMissingBean(name = "xlogRocketMqProducerListener")
    public MethodEventListener xlogRocketMqProducerListener(LogSender logSender,
                                                            @Autowired(required = false) XlogSettings xlogSettings) {
        try{
            // Resolves to null when there is no XlogSettings bean or when its rocketMq or producer
            // part is null, because Optional.map yields empty on a null result.
            XlogRocketMqProducerSettings xlogRocketMqProducerSettings = Optional.ofNullable(xlogSettings)
                    .map(XlogSettings::getRocketMq)
                    .map(XlogRocketMqSettings::getProducer)
                    .orElse(null);
            MethodEventListener listener = new XlogRocketMqProducerListenerImpl(logSender, xlogProperties.getStoreName(), xlogRocketMqProducerSettings);
            // Loaded by name; the class-level condition has already checked that it is present.
            Class<?> targetClazz = Class.forName("org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl");
            Field listenerField = targetClazz.getDeclaredField("_listener");
            // The Class object is passed as the target argument; this assignment is what connects
            // the producer class to xlog, apart from the returned bean.
            listenerField.set(targetClazz, listener);
            log.info("xlog.rocketmq.producer已启动...");
            return listener;
        }catch (Throwable ex){
            // Any reflection or construction failure is rethrown unchecked, so bean creation fails
            // and the application context does not start.
            throw Lombok.sneakyThrow(ex);
        }
    }
}
