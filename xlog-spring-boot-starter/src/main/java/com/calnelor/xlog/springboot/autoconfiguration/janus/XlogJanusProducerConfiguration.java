/*
 * Builds the Janus producer method-event listener and installs it into MCFactory. This happens
 * only when MCFactory is on the classpath and both xlog.enabled and xlog.janus.producer.enabled
 * are "true", and it runs after XlogAutoConfiguration. The listener is built from the log sender,
 * the configured store name and optional Janus settings. It is then written into MCFactory's
 * static _listener field by reflection.
 */
package com.calnelor.xlog.springboot.autoconfiguration.janus;

import com.calnelor.apollo.client.netty.MCFactory;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogJanusSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.janus.model.impl.JanusProducerListenerImpl;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * xlog-with-mc启动配置类
 */
@Configuration
@ConditionalOnClass( value = {MCFactory.class})
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnProperty(prefix = "xlog",name = {"enabled" , "janus.producer.enabled"}, havingValue = "true")
public class XlogJanusProducerConfiguration {

    // Supplies the store name handed to the listener.
    private final XlogProperties xlogProperties;

    public XlogJanusProducerConfiguration(final XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // Reflective lookup and assignment throw checked exceptions; these propagate unchecked and
    // fail bean creation.
    @SneakyThrows
    @Bean(value = "xlogJanusProducerListener")
    @ConditionalOnMissingBean(name = "xlogJanusProducerListener")
    public MethodEventListener xlogJanusProducerListener(
            final LogSender logSender,
            @Autowired(required = false) final XlogSettings xlogSettings) {
        // XlogSettings is optional. When it is absent, or has no Janus section, the listener
        // receives null settings.
        final XlogJanusSettings xlogJanusSettings = Optional.ofNullable(xlogSettings)
                .map(XlogSettings::getJanus)
                .orElse(null);

        final MethodEventListener listener = new JanusProducerListenerImpl(
                logSender, xlogProperties.getStoreName(), xlogJanusSettings);

        // The field is looked up on MCFactory itself and must be accessible, since setAccessible
        // is never called.
        final Field listenerField = MCFactory.class.getDeclaredField("_listener");
        listenerField.set(MCFactory.class, listener);

        // The same instance is returned, so the Spring bean and MCFactory share one listener.
        return listener;
    }
}
