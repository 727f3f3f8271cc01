/*
 * Wraps every MBClient bean in a CGLIB subclass before it is initialised, so pub calls go through
 * the shared MessageBusProducerInterceptor. The interceptor gets the PubRequest and a callback
 * that runs the real pub on the proxy, while all other methods pass straight to MBClient's own
 * code. The proxy takes the bean's place in the context and is built fresh, carrying over only url
 * and token from the original.
 */
package com.calnelor.xlog.springboot.autoconfiguration.messagebus;

import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.xlog.messagebus.model.MessageBusProducerInterceptor;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

@ConditionalOnClass(MBClient.class)
@ConditionalOnProperty(
        prefix = "xlog",
        name = {"enabled", "message-bus.producer.enabled"},
        havingValue = "true")
public class XlogMessageBusProducerBeanPostProcessor implements BeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(XlogMessageBusProducerBeanPostProcessor.class);

    private final MessageBusProducerInterceptor messageBusProducerInterceptor;

    public XlogMessageBusProducerBeanPostProcessor(MessageBusProducerInterceptor messageBusProducerInterceptor) {
        this.messageBusProducerInterceptor = messageBusProducerInterceptor;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (!(bean instanceof MBClient)) {
            return bean;
        }
        MBClient originalMBClient = (MBClient) bean;
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(MBClient.class);
        enhancer.setCallback(new MethodInterceptor() {
            @Override
            public Object intercept(Object obj, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
                // Only a one-argument pub call whose argument is a PubRequest is intercepted; a
                // null argument fails the instanceof test and passes through unlogged.
                if ("pub".equals(method.getName())
                    && objects.length == 1
                    && objects[0] instanceof PubRequest) {
                    PubRequest pubRequest = (PubRequest) objects[0];
                    // invokeSuper runs MBClient's own pub on the proxy itself, which relies on the
                    // url and token copied below.
                    return messageBusProducerInterceptor.intercept(pubRequest, () -> methodProxy.invokeSuper(obj, objects));
                }
                return methodProxy.invokeSuper(obj, objects);
            }
        });

        // enhancer.create uses MBClient's no-arg constructor; no field of the original other than
        // url and token reaches the proxy.
        MBClient enhanceMBClient = (MBClient) enhancer.create();
        enhanceMBClient.setUrl(originalMBClient.getUrl());
        enhanceMBClient.setToken(originalMBClient.getToken());

        return enhanceMBClient;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

}
