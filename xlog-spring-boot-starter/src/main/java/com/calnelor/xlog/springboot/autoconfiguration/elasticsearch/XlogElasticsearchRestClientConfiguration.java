/*
 * Registers an Elasticsearch RestClient listener bean only when RestClient is on the classpath and
 * both xlog.enabled and xlog.elasticsearch.rest-client.enabled are "true"; a missing property
 * counts as off. The bean method builds the listener from the LogSender, the configured store name
 * and any Elasticsearch settings. It then writes the listener into RestClient's _listener field by
 * reflection.
 */
package com.calnelor.xlog.springboot.autoconfiguration.elasticsearch;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogElasticsearchSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.elasticsearch.model.impl.XlogElasticsearchRestClientListenerImpl;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.elasticsearch.client.RestClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @description: XlogElasticsearchRestClientConfiguration
 */
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnClass({RestClient.class})
@ConditionalOnProperty(prefix = "xlog", name = {"enabled","elasticsearch.rest-client.enabled"}, havingValue = "true")
@Slf4j
@Configuration
public class XlogElasticsearchRestClientConfiguration {

    // Source of the store name handed to the listener.
    private final XlogProperties xlogProperties;

    public XlogElasticsearchRestClientConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // Reflection errors, such as a missing _listener field, are rethrown unchecked by SneakyThrows
    // and fail bean creation. A user bean with this name skips this method, and with it the field
    // write.
    @SneakyThrows
    @Bean("xlogElasticSearchRestClientListener")
    @ConditionalOnMissingBean(name = "xlogElasticSearchRestClientListener")
    public MethodEventListener xlogElasticSearchRestClientListener(LogSender logSender,
                                                                   @Autowired(required = false) XlogSettings xlogSettings) {
        // With no XlogSettings bean, or one lacking Elasticsearch settings, the listener receives
        // null.
        XlogElasticsearchSettings esSettings = Optional.ofNullable(xlogSettings)
                .map(XlogSettings::getElasticsearch).orElse(null);
        MethodEventListener listener =
                new XlogElasticsearchRestClientListenerImpl(logSender, xlogProperties.getStoreName(), esSettings);
        // Install the listener into RestClient's static hook field
        Field listenerField = RestClient.class.getDeclaredField("_listener");
        // Writing before returning installs the hook as soon as the container creates this bean.
        listenerField.set(RestClient.class, listener);

        log.info("xlog.elasticsearch已启动... ");

        return listener;
    }


}
