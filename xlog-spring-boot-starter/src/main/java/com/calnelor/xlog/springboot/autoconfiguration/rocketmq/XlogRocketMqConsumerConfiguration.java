/*
 * Spring Boot auto-configuration that wires xlog logging into RocketMQ message consumption once
 * the core xlog setup has run. It builds one MethodEventListener from the shared LogSender, the
 * configured store name and the optional consumer settings. It then stores that listener by
 * reflection in a field of a nested class inside the RocketMQ Spring listener container. The class
 * loads only when both named classes are on the classpath and both xlog.enabled and
 * xlog.rocket-mq.consumer.enabled equal "true".
 */
package com.calnelor.xlog.springboot.autoconfiguration.rocketmq;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogRocketMqConsumerSettings;
import com.calnelor.xlog.core.model.setting.XlogRocketMqSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.rocketmq.model.XlogRocketMqConsumerListenerImpl;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(name = {"org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer", "com.xfrcpls.xcomponent.xrmq.domain.model.BaseRmqMessage"})
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "rocket-mq.consumer.enabled"}, havingValue = "true")
public class XlogRocketMqConsumerConfiguration {
    private static final Logger log = LoggerFactory.getLogger(XlogRocketMqConsumerConfiguration.class);

    private final XlogProperties xlogProperties;

    @Autowired
    public XlogRocketMqConsumerConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // Lets the checked reflection exceptions escape unchecked, so a missing class or field fails
    // creation of this bean and with it startup.
    @SneakyThrows
    @Bean(value = "xlogRocketMqConsumerListener")
    @ConditionalOnMissingBean(name = "xlogRocketMqConsumerListener")
    public MethodEventListener xlogRocketMqConsumerListener(LogSender logSender,
                                                            @Autowired(required = false) XlogSettings xlogSettings) {
        // Yields null when the XlogSettings bean is absent or when its rocketMq or consumer part
        // is null, and the listener is then built with null settings.
        XlogRocketMqConsumerSettings xlogRocketMqConsumerSettings = Optional.ofNullable(xlogSettings).map(XlogSettings::getRocketMq).map(XlogRocketMqSettings::getConsumer)
                .orElse(null);
        MethodEventListener listener = new XlogRocketMqConsumerListenerImpl(logSender, xlogProperties.getStoreName(), xlogRocketMqConsumerSettings);

        // Hand the listener to the static hook field of the target class
        Class<?> targetClazz = Class.forName("org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer$DefaultMessageListenerConcurrently");
        Field listenerField = targetClazz.getDeclaredField("_listener");
        // The Class object is passed as the target instance; for a static field Java ignores that
        // argument.
        listenerField.set(targetClazz, listener);

        log.info("xlog.rocketmq.consumer已启动...");

        // The same instance is both the Spring bean and the object held in the container field.
        return listener;
    }


}
