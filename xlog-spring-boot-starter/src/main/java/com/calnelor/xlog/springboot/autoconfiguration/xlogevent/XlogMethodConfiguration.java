/*
 * Registers the method-logging beans, but only when xlog.enabled is "true", and only after
 * XlogAutoConfiguration has been processed. The interceptor is built from a LogSender bean and the
 * configured store name. The advice wraps that interceptor and is added only when
 * xlog.method.aop.enabled is also "true". Each bean is skipped if the application already defines
 * a bean of the same type.
 */
package com.calnelor.xlog.springboot.autoconfiguration.xlogevent;

import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.method.model.XlogMethodInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(value = {XlogAutoConfiguration.class})
@ConditionalOnProperty(prefix = "xlog", name = "enabled", havingValue = "true")
public class XlogMethodConfiguration {

  private static final Logger log = LoggerFactory.getLogger(XlogMethodConfiguration.class);

  private final XlogProperties xlogProperties;

  @Autowired
  public XlogMethodConfiguration(XlogProperties xlogProperties) {
    this.xlogProperties = xlogProperties;
  }

  /**
   * 方法日志拦截器
   *
   * @return XlogMethodInterceptor对象
   */
  @Bean
  @ConditionalOnMissingBean
  public XlogMethodInterceptor xlogMethodInterceptor(
      final LogSender logSender) {
    // The store name is read once, here, and passed to the constructor.
    return new XlogMethodInterceptor(logSender, xlogProperties.getStoreName());
  }

  /**
   * 自定义的方法注解切面
   *
   * @return Advisor对象
   */
  @Bean
  @ConditionalOnMissingBean
  @ConditionalOnProperty(prefix = "xlog", name = "method.aop.enabled", havingValue = "true")
  public XlogMethodAdvice xlogMethodAdvice(final XlogMethodInterceptor interceptor) {
    // If the application supplies its own XlogMethodInterceptor, that bean is the one wrapped
    // here.
    return new XlogMethodAdvice(interceptor);
  }
}
