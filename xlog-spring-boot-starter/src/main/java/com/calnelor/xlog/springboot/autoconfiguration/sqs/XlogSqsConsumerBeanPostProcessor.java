package com.calnelor.xlog.springboot.autoconfiguration.sqs;

import com.calnelor.xlog.core.utils.ReflectionUtil;
import com.calnelor.xplat.aws.spring.annotation.SQSListener;
import com.calnelor.xplat.aws.sqs.listener.AbsSQSListener;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * XlogSqsConsumerAdvice wraps each AbsSQSListener bean in an AOP proxy, a subclass of the bean's
 * class. This runs before the proxy is built and makes SQSListener count as inherited, so the SDK
 * still finds the queue name on the proxy.
 */
public class XlogSqsConsumerBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof AbsSQSListener) {
            ReflectionUtil.makeAnnotationInherited(bean.getClass().getAnnotation(SQSListener.class));
        }
        return bean;
    }
}
