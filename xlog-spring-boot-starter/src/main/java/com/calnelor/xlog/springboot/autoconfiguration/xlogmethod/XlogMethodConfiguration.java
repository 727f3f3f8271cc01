/*
 * Registers the method-logging beans, but only when the property xlog.enabled is "true", and only
 * after XlogAutoConfiguration has been processed. The interceptor is built from the LogSender bean
 * and the store name in the xlog properties. The advice wraps that same interceptor and is added
 * only when xlog.method.aop.enabled is also "true". Each bean is skipped if the context already
 * holds a bean of its type.
 */
package com.calnelor.xlog.springboot.autoconfiguration.xlogmethod;

import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.method.model.XlogMethodInterceptor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnProperty(prefix = "xlog", name = "enabled", havingValue = "true")
public class XlogMethodConfiguration {

	private final XlogProperties xlogProperties;

	@Autowired
	public XlogMethodConfiguration(XlogProperties xlogProperties) {
		this.xlogProperties = xlogProperties;
	}

	@Bean
	@ConditionalOnMissingBean
	public XlogMethodInterceptor xlogMethodInterceptor(LogSender logSender) {
		// Every method event this interceptor records is tagged with the store name taken from
		// XlogProperties.
		return new XlogMethodInterceptor(logSender, xlogProperties.getStoreName());
	}

	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnProperty(prefix = "xlog", name = "method.aop.enabled", havingValue = "true")
	public XlogMethodAdvice xlogMethodAdvice(XlogMethodInterceptor interceptor) {
		// The advice is given the interceptor bean, so a user-supplied interceptor that replaced
		// the default one is the one used here.
		return new XlogMethodAdvice(interceptor);
	}

}
