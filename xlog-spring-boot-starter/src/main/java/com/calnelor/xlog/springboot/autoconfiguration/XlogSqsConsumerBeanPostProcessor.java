/*
 * Wraps each AbsSQSListener bean in a CGLIB subclass of its own class before the bean is
 * initialized. A cusListener call whose first argument is SqsData goes through an
 * SqsConsumerInterceptor built from the LogSender and the configured store name. The interceptor
 * gets a callback that runs the real listener on the original bean and returns its Boolean result.
 * Other methods are passed to the original bean directly. The wrapping is active only when
 * xlog.enable and xlog.sqs.consumer.enable are both "true".
 */
package com.calnelor.xlog.springboot.autoconfiguration;

import com.calnelor.xlog.core.utils.ReflectionUtil;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.sqs.model.SqsConsumerInterceptor;
import com.calnelor.xplat.aws.SqsData;
import com.calnelor.xplat.aws.spring.annotation.SQSListener;
import com.calnelor.xplat.aws.sqs.SqsService;
import com.calnelor.xplat.aws.sqs.listener.AbsSQSListener;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(value = {AbsSQSListener.class, SQSListener.class, SqsData.class, SqsService.class})
@ConditionalOnProperty(prefix = "xlog", name = {"enable", "sqs.consumer.enable"}, havingValue = "true")
public class XlogSqsConsumerBeanPostProcessor implements BeanPostProcessor {

    private final SqsConsumerInterceptor sqsConsumerInterceptor;

    public XlogSqsConsumerBeanPostProcessor(LogSender logSender, XlogProperties xlogProperties) {
        this.sqsConsumerInterceptor = new SqsConsumerInterceptor(logSender, xlogProperties.getStoreName());
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (!(bean instanceof AbsSQSListener)) {
            return bean;
        }
        // Runs on the SQSListener annotation read from the bean's own class, before the subclass
        // proxy exists. getAnnotation returns null when that class carries no such annotation.
        ReflectionUtil.makeAnnotationInherited(bean.getClass().getAnnotation(SQSListener.class));

        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(bean.getClass());
        enhancer.setCallback((MethodInterceptor) (o, method, objects, methodProxy) -> {
            // A null or non-SqsData first argument skips the interceptor and goes straight to the
            // listener.
            if ("cusListener".equals(method.getName()) && objects.length >= 1 && objects[0] instanceof SqsData) {
                SqsData sqsData = (SqsData) objects[0];
                return this.sqsConsumerInterceptor.intercept(sqsData, () -> (Boolean)methodProxy.invoke(bean, objects));
            } else {
                return methodProxy.invoke(bean, objects);
            }
        });
        // A fresh instance built with the no-arg constructor; every call goes on to the original
        // bean, whose fields it does not copy.
        return enhancer.create();
    }

}
