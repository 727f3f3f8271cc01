/*
 * Marker annotation that, when placed on a Spring configuration class, registers
 * XlogAutoConfiguration through its @Import meta-annotation.
 */
package com.calnelor.xlog.springboot.autoconfiguration.annotation;

import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({XlogAutoConfiguration.class})
public @interface EnableXlog {
}
