/*
 * Replaces each MBClient bean with a CGLIB subclass proxy before the bean is initialized. A
 * one-argument pub call with a PubRequest goes through the shared MessageBusProducerInterceptor,
 * which is handed a callback that performs the real send. Every other call runs unchanged. Only
 * the url and token are carried from the original client to the proxy.
 */
package com.calnelor.xlog.springboot.autoconfiguration;

import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.xlog.messagebus.model.MessageBusProducerInterceptor;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;

@Slf4j
@ConditionalOnClass(value = MBClient.class)
@ConditionalOnProperty(prefix = "xlog", name = {"enable", "message-bus.producer.enable"}, havingValue = "true")
public class XlogMessageBusProducerBeanPostProcessor implements BeanPostProcessor {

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
        enhancer.setCallback(
            (MethodInterceptor) (o, method, objects, methodProxy) -> {
                // Matches by name, argument count and argument type. A pub overload with other
                // arguments, or a null PubRequest, therefore passes straight through without
                // logging.
                if ("pub".equals(method.getName()) && objects.length == 1 && objects[0] instanceof PubRequest) {
                    PubRequest pubRequest = (PubRequest) objects[0];
                    return messageBusProducerInterceptor.intercept(pubRequest, () -> {
                        // invokeSuper runs MBClient's own code on the proxy instance, not on the
                        // original bean, so it sees only the state set on the proxy below.
                        return methodProxy.invokeSuper(o, objects);
                    });
                }
                return methodProxy.invokeSuper(o, objects);
            }
        );
        MBClient mbClient = (MBClient) enhancer.create();
        mbClient.setUrl(originalMBClient.getUrl());
        mbClient.setToken(originalMBClient.getToken());
        return mbClient;
    }


}
