/*
 * Registers a SwaggerUtil bean only when the Swagger ApiOperation annotation class is on the
 * classpath, so applications without Swagger skip this configuration entirely.
 */
package com.calnelor.xlog.springboot.autoconfiguration.swagger;

import com.calnelor.xlog.springboot.webmvc.model.SwaggerUtil;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * xlog swagger 支持
 *
 */
@Configuration
@ConditionalOnClass(name = "io.swagger.annotations.ApiOperation")
public class XlogSwaggerConfiguration {
    /**
     * Spring names this bean swaggerUtil, after the method, unless another bean definition
     * overrides it.
     */
    @Bean
    public SwaggerUtil swaggerUtil() {
        return new SwaggerUtil();
    }
}
