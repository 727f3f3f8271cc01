/*
 * Spring auto-configuration that, when CloseableHttpClient is on the classpath and both xlog
 * switches are on, builds an XlogApacheClientListener and hooks it into the Apache client. The
 * listener gets the LogSender bean, the store name from XlogProperties and the RPC settings, if
 * any. It is written into a field of CloseableHttpClient by reflection and also returned as a
 * bean, unless a bean with the same name already exists.
 */
package com.calnelor.xlog.springboot.autoconfiguration.apacheclient;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.apache.httpclient.model.impl.XlogApacheClientListener;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Both listed properties must equal "true"; if either is missing the condition fails, since
 * matchIfMissing defaults to false.
 */
@Configuration
@AutoConfigureAfter({XlogAutoConfiguration.class})
@ConditionalOnClass(value = {CloseableHttpClient.class})
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "rpc.apache-client.enabled"}, havingValue = "true")
@Slf4j
public class XlogApacheClientConfiguration {

    private final XlogProperties xlogProperties;

    public XlogApacheClientConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // @SneakyThrows lets reflective exceptions escape unchecked, so a missing or inaccessible
    // field aborts bean creation.
    @SneakyThrows
    @Bean("xlogApacheClientListener")
    @ConditionalOnMissingBean(name = "xlogApacheClientListener")
    public MethodEventListener xlogApacheClientListener(LogSender logSender,
                                                        @Autowired(required = false) XlogSettings xlogSettings) {
        // XlogSettings is optional; if it is absent or its rpc part is null, the listener receives
        // null settings.
        XlogRpcSettings xlogRpcSettings = Optional.ofNullable(xlogSettings)
                .map(XlogSettings::getRpc)
                .orElse(null);

        MethodEventListener listener = new XlogApacheClientListener(logSender, xlogProperties.getStoreName(), xlogRpcSettings);

        // 向CloseableHttpClient静态属性_listener注入我们的xlogApacheClientListener
        Field listenerField = CloseableHttpClient.class.getDeclaredField("_listener");
        // Allows the write even when the field is not public.
        listenerField.setAccessible(true);
        // Each creation of this bean overwrites whatever listener the field held before.
        listenerField.set(CloseableHttpClient.class, listener);

        // Logs only after the injection succeeded.
        log.info(String.format("xlog.ApacheClient已启动... 参数: %s", JSON.toJSONString(xlogRpcSettings)));
        return listener;
    }
}
