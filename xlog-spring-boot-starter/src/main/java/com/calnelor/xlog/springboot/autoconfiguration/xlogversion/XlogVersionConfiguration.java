/*
 * Registers version-reporting beans when xlog.enabled is "true": a default XlogVersion, a
 * VersionLogSender built from the shared LogSender and the store name, and an XlogVersionSchedule
 * that reuses that sender. Creating the sender sends one "Startup" record at once, carrying the
 * xlog properties as JSON and the Spring Boot version, so that record goes out once per context,
 * when the bean is created.
 */
package com.calnelor.xlog.springboot.autoconfiguration.xlogversion;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.core.model.XlogVersion;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.logsender.model.VersionLogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.xlogversion.XlogVersionSchedule;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@AutoConfigureAfter(XlogAutoConfiguration.class) // 配置自动装配顺序
@ConditionalOnProperty(
        prefix = "xlog",
        name = {
                "enabled"
        },
        havingValue = "true"
)
@Slf4j
public class XlogVersionConfiguration {

    // Each bean is ConditionalOnMissingBean, so an application bean of the same type replaces the
    // default; for the sender, that also skips the startup send.
    @Bean
    @ConditionalOnMissingBean
    public XlogVersion getXlogVersion() {
        return new XlogVersion();
    }

    @Bean
    @ConditionalOnMissingBean
    public VersionLogSender getVersionLogSender(LogSender logSender, XlogVersion version, XlogProperties xlogProperties) {
        VersionLogSender versionLogSender = new VersionLogSender(logSender, version, xlogProperties.getStoreName());

        // getImplementationVersion reads the jar manifest and returns null when no version is
        // recorded there; the null is passed to send as is.
        String springbootVersion = SpringApplication.class.getPackage().getImplementationVersion();
        versionLogSender.send(
                "Startup",
                JSON.toJSONString(xlogProperties),
                springbootVersion);

        return versionLogSender;
    }

    // Takes the VersionLogSender bean as an argument, so the startup record is already sent before
    // the schedule is built.
    @Bean
    @ConditionalOnMissingBean
    public XlogVersionSchedule xlogVersionSchedule(VersionLogSender versionLogSender, XlogProperties xlogProperties) {
        return new XlogVersionSchedule(versionLogSender, xlogProperties);
    }
}
