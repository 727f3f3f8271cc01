package com.calnelor.xlog.springboot.autoconfiguration.setting;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.setting.model.XlogSettingWorker;
import com.calnelor.xlog.springboot.setting.model.impl.XlogApolloSettingWorkerImpl;
import com.calnelor.xlog.springboot.setting.model.impl.XlogRemoteSettingWorkerImpl;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The live XlogSettings. xlog.setting.namespace-name reads them from Apollo,
 * xlog.setting.url pulls them from a URL; without either they keep their defaults. The workers
 * copy new values into the nested objects in place, so every holder sees them.
 */
@Slf4j
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnProperty(prefix = "xlog", name = "enabled", havingValue = "true")
public class XlogSettingConfiguration {

    private final XlogProperties xlogProperties;

    public XlogSettingConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    @Bean
    @ConditionalOnMissingBean
    public XlogSettings xlogSettings() {
        return new XlogSettings();
    }

    /**
     * Reads the namespace once at start and again on each change.
     */
    @Bean(initMethod = "init")
    @ConditionalOnMissingBean(XlogSettingWorker.class)
    @ConditionalOnClass(name = "com.ctrip.framework.apollo.ConfigService")
    @ConditionalOnProperty(prefix = "xlog.setting", name = "namespace-name")
    public XlogSettingWorker xlogApolloSettingWorker(XlogSettings xlogSettings) {
        log.info(String.format("xlog.setting已启动(Apollo)... 参数: %s", JSON.toJSONString(xlogProperties.getSetting())));
        return new XlogApolloSettingWorkerImpl(xlogProperties.getSetting(), xlogSettings);
    }

    /**
     * Pulls the url once at start, then every polling-seconds.
     */
    @Bean(initMethod = "init")
    @ConditionalOnMissingBean(XlogSettingWorker.class)
    @ConditionalOnProperty(prefix = "xlog.setting", name = "url")
    public XlogSettingWorker xlogRemoteSettingWorker(XlogSettings xlogSettings) {
        log.info(String.format("xlog.setting已启动(url)... 参数: %s", JSON.toJSONString(xlogProperties.getSetting())));
        return new XlogRemoteSettingWorkerImpl(xlogProperties.getSetting(), xlogSettings);
    }
}
