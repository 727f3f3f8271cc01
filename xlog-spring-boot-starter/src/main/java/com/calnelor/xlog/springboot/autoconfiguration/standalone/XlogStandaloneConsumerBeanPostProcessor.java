package com.calnelor.xlog.springboot.autoconfiguration.standalone;

import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalEventListener;
import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;
import com.calnelor.xlog.core.utils.ReflectionUtil;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * The standalone advices wrap each listener bean in an AOP proxy, a subclass of the bean's class.
 * This runs before the proxy is built and makes the listener annotations count as inherited, so
 * the SDK still finds the queue name on the proxy.
 */
public class XlogStandaloneConsumerBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        ReflectionUtil.makeAnnotationInherited(bean.getClass().getAnnotation(GlobalMessageEventListener.class));
        ReflectionUtil.makeAnnotationInherited(bean.getClass().getAnnotation(GlobalEventListener.class));
        return bean;
    }
}
