/*
 * Once the context is set, puts the context's SqsService bean into SqsService's static instance
 * field, so code that reaches the service through that field uses the bean. Active only when
 * SqsService is on the classpath and both xlog.enabled and xlog.sqs.producer.enabled are "true".
 */
package com.calnelor.xlog.springboot.autoconfiguration;

import com.calnelor.xplat.aws.sqs.SqsService;

import java.lang.reflect.Field;

import lombok.SneakyThrows;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(SqsService.class)
@ConditionalOnProperty(
        prefix = "xlog",
        name = {"enabled", "sqs.producer.enabled"},
        havingValue = "true")
public class XlogXplatSqsApplicationContextAware implements ApplicationContextAware {

    @Override
    @SneakyThrows
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Replace the static SqsService instance with the (proxied) bean from the context
        Field field = SqsService.class.getDeclaredField("instance");
        field.setAccessible(true);
        // Field.set ignores its target for a static field, which is why the Class object can be
        // passed here; getBean throws unless exactly one SqsService bean exists.
        field.set(SqsService.class, applicationContext.getBean(SqsService.class));
    }
}
