/*
 * Registers the beans that log Feign calls. The first is an XlogFeignInterceptor, built from the
 * shared LogSender, the store name in XlogProperties and the optional live RPC settings. The
 * second is an XlogFeignAdvice that receives that interceptor. Each bean has
 * @ConditionalOnMissingBean, so an application can supply its own. The advice bean is then built
 * from whichever XlogFeignInterceptor bean exists, whether it is the one defined here or the
 * application's.
 */
package com.calnelor.xlog.springboot.autoconfiguration.feign;

import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.feign.model.XlogFeignInterceptor;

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
 * Needs both xlog.enabled and xlog.rpc.feign.enabled to be "true". The advice cuts into
 * LoadBalancerFeignClient.execute, so each call through that client yields an RpcLogEvent.
 */
@Slf4j
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnClass(name = {"feign.Client", "org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient"})
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "rpc.feign.enabled"}, havingValue = "true")
public class XlogFeignConfiguration {

    // Only its store name is read, when the interceptor bean is built.
    private final XlogProperties xlogProperties;

    // Spring injects the XlogProperties bean here, and startup fails if there is none.
    public XlogFeignConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    @Bean
    @ConditionalOnMissingBean
    public XlogFeignInterceptor xlogFeignInterceptor(LogSender logSender,
                                                     @Autowired(required = false) XlogSettings xlogSettings) {
        // Missing XlogSettings gives the interceptor null RPC settings.
        XlogRpcSettings xlogRpcSettings = Optional.ofNullable(xlogSettings).map(XlogSettings::getRpc).orElse(null);
        // The LogSender comes first here, while the jOOQ listener takes the store name first.
        // xlogRpcSettings may be null, whether XlogSettings is absent or its rpc section is null,
        // and it is passed on unchanged.
        return new XlogFeignInterceptor(logSender, xlogProperties.getStoreName(), xlogRpcSettings);
    }

    // Because the advice depends on the interceptor bean, Spring creates the interceptor first.
    @Bean
    @ConditionalOnMissingBean
    public XlogFeignAdvice xlogFeignAdvice(XlogFeignInterceptor xlogFeignInterceptor) {
        // Logged only when this method runs, so nothing is logged when an application defines its
        // own XlogFeignAdvice.
        log.info("xlog.rpc.feign已启动...");
        return new XlogFeignAdvice(xlogFeignInterceptor);
    }
}
