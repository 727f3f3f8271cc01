/*
 * Builds the MyBatis Executor interceptor bean that logs SQL. It draws on three inputs: the store
 * name, the static xlog.mybatis switches in XlogProperties, and the myBatis section of the
 * optional live XlogSettings. The static properties are also logged as JSON when the bean is
 * created.
 */
package com.calnelor.xlog.springboot.autoconfiguration.mybatis;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.core.model.setting.XlogMyBatisSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.mybatis.XlogMyBatisExecutorInterceptor;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogMyBatisProperties;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Needs both xlog.enabled and xlog.mybatis.enabled to be "true". MyBatis's Spring Boot
 * auto-configuration adds every Interceptor bean to the SqlSessionFactory.
 */
@Slf4j
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnClass(name = "org.apache.ibatis.plugin.Interceptor")
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "mybatis.enabled"}, havingValue = "true")
public class XlogMyBatisConfiguration {

    // Supplies the store name and the mybatis sub-properties.
    private final XlogProperties xlogProperties;

    public XlogMyBatisConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    /**
     * xlog.mybatis.sql-enabled and sql-result-enabled are the static switches; the live
     * XlogSettings myBatis section (optional) overrides them.
     */
    @Bean
    @ConditionalOnMissingBean
    public XlogMyBatisExecutorInterceptor xlogMyBatisExecutorInterceptor(LogSender logSender,
                                                                         @Autowired(required = false) XlogSettings xlogSettings) {
        // This value is used below with no null check, so getMybatis must return an object or bean
        // creation fails.
        XlogMyBatisProperties myBatisProperties = xlogProperties.getMybatis();
        // Null when there is no XlogSettings bean or its myBatis section is null, and the
        // interceptor then receives null settings.
        XlogMyBatisSettings myBatisSettings = Optional.ofNullable(xlogSettings).map(XlogSettings::getMyBatis).orElse(null);
        // fastjson2 serialises the whole mybatis properties object, so the startup log shows the
        // static switches in effect.
        log.info(String.format("xlog.mybatis已启动... 参数: %s", JSON.toJSONString(myBatisProperties)));
        // The two boolean switches are copied as values now, so later changes to the properties
        // object do not reach the interceptor. Only myBatisSettings, a shared reference, can
        // change at run time.
        return new XlogMyBatisExecutorInterceptor(xlogProperties.getStoreName(), logSender,
                myBatisProperties.isSqlEnabled(), myBatisProperties.isSqlResultEnabled(), myBatisSettings);
    }
}
