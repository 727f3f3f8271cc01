/*
 * Adds one jOOQ ExecuteListenerProvider bean. It is built around a single listener created here,
 * which logs statements through the shared LogSender under the configured store name. The listener
 * gets the whole XlogSettings bean, or null when no such bean exists.
 */
package com.calnelor.xlog.springboot.autoconfiguration.jooq;

import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.jooq.model.XlogJooqExecutionListener;
import com.calnelor.xlog.jooq.model.XlogJooqExecutionListenerProvider;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Needs both xlog.enabled and xlog.jooq.enabled to be "true". Spring Boot's jOOQ
 * auto-configuration adds every ExecuteListenerProvider bean to the DSLContext configuration.
 */
@Slf4j
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnClass(name = "org.jooq.ExecuteListenerProvider")
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "jooq.enabled"}, havingValue = "true")
public class XlogJooqConfiguration {

    // Read only for the store name, when the provider bean is built.
    private final XlogProperties xlogProperties;

    public XlogJooqConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    /**
     * The live XlogSettings (optional) switch the listener and its SQL texts at run time.
     */
    @Bean
    @ConditionalOnMissingBean
    public XlogJooqExecutionListenerProvider xlogJooqExecutionListenerProvider(LogSender logSender,
                                                                               @Autowired(required = false) XlogSettings xlogSettings) {
        // An application-defined provider suppresses this method, and with it this log line.
        log.info("xlog.jooq已启动...");
        // The argument order is store name, then LogSender, then settings, and the Feign
        // interceptor takes its arguments in a different order. xlogSettings is passed whole, not
        // one section of it.
        return new XlogJooqExecutionListenerProvider(
                new XlogJooqExecutionListener(xlogProperties.getStoreName(), logSender, xlogSettings));
    }
}
