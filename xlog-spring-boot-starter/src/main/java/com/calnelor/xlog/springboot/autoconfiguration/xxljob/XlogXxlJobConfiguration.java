/*
 * Builds one MethodEventListener that logs xxl-job method runs through the shared LogSender, then
 * installs it by writing it into MethodJobHandler's "_listener" field through reflection. It is
 * active only when MethodJobHandler is on the classpath and both xlog.enabled and
 * xlog.schedule.xxl-job.enabled are "true". The constructor reads the optional XlogSettings once,
 * so the listener keeps the xxl-job settings present when the configuration is built. Creating and
 * installing the listener happen in the same bean method, so the field is written only if that
 * bean is created here.
 */
package com.calnelor.xlog.springboot.autoconfiguration.xxljob;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.core.model.setting.XlogXxlJobSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.xxljob.model.impl.XlogMethodJobHandlerListenerImpl;
import com.xxl.job.core.handler.impl.MethodJobHandler;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class) // 配置自动装配顺序
@ConditionalOnClass(value = MethodJobHandler.class) // xxl-job-core依赖存在
@ConditionalOnProperty(
        prefix = "xlog",
        name = {
                "enabled",
                "schedule.xxl-job.enabled"
        },
        havingValue = "true"
)
@Slf4j
public class XlogXxlJobConfiguration {

    private final XlogProperties xlogProperties;

    private final XlogXxlJobSettings xxlJobSettings;


    public XlogXxlJobConfiguration(XlogProperties xlogProperties,
                                   @Autowired(required = false) XlogSettings xlogSettings) {
        this.xlogProperties = xlogProperties;
        // Null when there is no XlogSettings bean or it has no xxl-job section; the listener and
        // the log line then receive null.
        this.xxlJobSettings = Optional.ofNullable(xlogSettings).map(XlogSettings::getXxlJob).orElse(null);
    }


    // SneakyThrows rethrows the reflection's checked exceptions undeclared, so a failed field
    // lookup or write fails bean creation.
    @SneakyThrows
    @Bean("xlogMethodJobHandlerListener")
    @ConditionalOnMissingBean(name = "xlogMethodJobHandlerListener")
    public MethodEventListener xlogMethodJobHandlerListener(LogSender logSender) {
        MethodEventListener listener = new XlogMethodJobHandlerListenerImpl(
                logSender,
                xlogProperties.getStoreName(),
                xxlJobSettings
        );

        // 反射设置MethodJobHandler的静态监听器
        Field listenerField = MethodJobHandler.class.getDeclaredField("_listener");
        listenerField.set(MethodJobHandler.class, listener);

        // Logs the static properties next to the dynamic settings, so the effective xxl-job
        // configuration can be compared at startup.
        log.info(String.format("xlog.schedule.xxl-job... 静态参数: %s, 动态参数: %s",
                JSON.toJSONString(xlogProperties.getSchedule().getXxlJob()),
                JSON.toJSONString(xxlJobSettings)
        ));

        return listener;
    }


}
