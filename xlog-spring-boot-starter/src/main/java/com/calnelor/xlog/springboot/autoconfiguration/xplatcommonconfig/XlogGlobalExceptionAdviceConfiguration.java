/*
 * Registers two beans, only after XlogAutoConfiguration and only when a bean named
 * "GlobalExceptionAdvice" exists, that class is on the classpath, and
 * xlog.standalone.consumer.enabled is "true". One wraps the existing GlobalExceptionAdvice bean;
 * the other is the same-named type from this package, and each is skipped when a bean of its type
 * is already defined.
 */
package com.calnelor.xlog.springboot.autoconfiguration.xplatcommonconfig;

import com.calnelor.common.config.exception.GlobalExceptionAdvice;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.xplat.common.config.XlogGlobalExceptionAdvice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * 全局异常处理器配置
 */
@Configuration
@AutoConfigureAfter(value = {XlogAutoConfiguration.class})
@ConditionalOnBean(name = "GlobalExceptionAdvice")
@ConditionalOnClass(name = "com.calnelor.common.config.exception.GlobalExceptionAdvice")
@ConditionalOnProperty(prefix = "xlog", name = {"standalone.consumer.enabled"}, havingValue = "true")
public class XlogGlobalExceptionAdviceConfiguration {

    private static final Logger log = LoggerFactory.getLogger(XlogGlobalExceptionAdviceConfiguration.class);

    // Lower order values sort first, so Integer.MIN_VALUE + 100 ranks this bean near the top while
    // leaving 100 values with still higher precedence.
    @Bean
    @Order(Integer.MIN_VALUE + 100)
    @ConditionalOnMissingBean
    public XlogGlobalExceptionAdvice xlogGlobalExceptionAdvice(final GlobalExceptionAdvice globalExceptionAdvice) {
        // Spring injects the existing handler by type, so the wrapper reuses it instead of
        // replacing it.
        return new XlogGlobalExceptionAdvice(globalExceptionAdvice);
    }

    // The aspect around GlobalExceptionAdvice.defaultErrorHander that hands the handled throwable
    // to the API log filter through a request attribute.
    @Bean
    @ConditionalOnMissingBean
    public com.calnelor.xlog.springboot.autoconfiguration.xplatcommonconfig.XlogGlobalExceptionAdvice xlogGlobalExceptionAspect() {
        // The full package name is needed because the simple name XlogGlobalExceptionAdvice is
        // imported for the other class.
        return new com.calnelor.xlog.springboot.autoconfiguration.xplatcommonconfig.XlogGlobalExceptionAdvice();
    }

}
