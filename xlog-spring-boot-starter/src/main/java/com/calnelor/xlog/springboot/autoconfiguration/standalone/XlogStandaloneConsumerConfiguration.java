/*
 * Registers xlog's standalone consumer logging when the GlobalMessageEventListener annotation
 * class is present and both xlog.enabled and xlog.standalone.consumer.enabled are "true". It
 * builds an XlogStandaloneConsumerAdvice around a StandaloneConsumerInterceptor that carries the
 * LogSender, store name and any standalone settings. It also registers an
 * XlogStandaloneConsumerBeanPostProcessor. XlogStandaloneConsumerConfiguration2 uses the same
 * switches for the GlobalEventListener variant, so both configurations can be active together.
 */
package com.calnelor.xlog.springboot.autoconfiguration.standalone;

import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.core.model.setting.XlogStandaloneSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.standalone.model.StandaloneConsumerInterceptor;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnClass(GlobalMessageEventListener.class)
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "standalone.consumer.enabled"}, havingValue = "true")
public class XlogStandaloneConsumerConfiguration {
    // Supplies the store name and the standalone properties that are logged.
    private final XlogProperties xlogProperties;

    public XlogStandaloneConsumerConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // Matches on the return type, so a user-defined XlogStandaloneConsumerAdvice replaces this
    // one.
    @Bean
    @ConditionalOnMissingBean
    public XlogStandaloneConsumerAdvice xlogStandaloneConsumerAdvice(LogSender logSender,
                                                                     @Autowired(required = false) XlogSettings xlogSettings) {
        // Logged before the advice is built, whatever settings are found; the properties appear
        // through their toString.
        log.info(String.format("xlog.standalone.consumer已尝试启动... 参数: %s", xlogProperties.getStandalone()));
        // Null when no XlogSettings bean exists or when its standalone part is null.
        XlogStandaloneSettings xlogStandaloneSettings = Optional.ofNullable(xlogSettings)
                .map(XlogSettings::getStandalone)
                .orElse(null);
        return new XlogStandaloneConsumerAdvice(new StandaloneConsumerInterceptor(logSender, xlogProperties.getStoreName(), xlogStandaloneSettings));
    }

    // The second configuration declares a bean of the same type and name; the missing-bean
    // condition lets only one instance be registered when both configurations are active.
    @Bean
    @ConditionalOnMissingBean
    public XlogStandaloneConsumerBeanPostProcessor xlogStandaloneConsumerBeanPostProcessor() {
        return new XlogStandaloneConsumerBeanPostProcessor();
    }
}
