/*
 * Spring Boot auto-configuration that adds xlog logging to Spring scheduled tasks, applied after
 * the core xlog configuration. It runs only when both xlog.enabled and
 * xlog.schedule.spring-boot-schedule.enabled equal "true". It registers one XlogScheduleAdvice,
 * which wraps an XlogScheduleInterceptor built from the shared LogSender and the configured store
 * name.
 */
package com.calnelor.xlog.springboot.autoconfiguration.schedule;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.schedule.model.XlogScheduleInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "schedule.spring-boot-schedule.enabled"}, havingValue = "true")
public class XlogScheduleConfiguration {
    private static final Logger log = LoggerFactory.getLogger(XlogScheduleConfiguration.class);

    private final XlogProperties xlogProperties;

    @Autowired
    public XlogScheduleConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    @Bean
    @ConditionalOnMissingBean
    public XlogScheduleAdvice getXlogScheduleAdvice(LogSender logSender) {
        XlogScheduleAdvice xlogScheduleAdvice = new XlogScheduleAdvice(new XlogScheduleInterceptor(logSender, xlogProperties.getStoreName()));

        // Logs the spring-boot-schedule part of the properties as JSON, for a startup record of
        // the active settings.
        log.info(String.format("xlog.schedule.spring-boot-schedule已启动... 参数: %s", JSON.toJSONString(xlogProperties.getSchedule().getSpringBootSchedule())));

        return xlogScheduleAdvice;
    }

}
