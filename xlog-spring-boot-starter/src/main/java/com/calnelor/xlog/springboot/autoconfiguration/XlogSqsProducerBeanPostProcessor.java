/*
 * Replaces each SqsService bean, before it is initialized, with a CGLIB proxy that checks every
 * call with createSqsSendData. A call it recognises as a send is run through an
 * SqsProducerInterceptor, built from the LogSender and the configured store name. The interceptor
 * gets a callback that performs the send on the original bean. All other calls go to the original
 * bean directly. The proxy is active only when xlog.enable and xlog.sqs.producer.enable are both
 * "true".
 */
package com.calnelor.xlog.springboot.autoconfiguration;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.sqs.model.SqsProducerInterceptor;
import com.calnelor.xlog.sqs.model.SqsSendData;
import com.calnelor.xplat.aws.sqs.SqsService;

import java.lang.reflect.Method;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnClass(value = SqsService.class)
@ConditionalOnProperty(prefix = "xlog", name = {"enable", "sqs.producer.enable"}, havingValue = "true")
public class XlogSqsProducerBeanPostProcessor implements BeanPostProcessor {

    private final SqsProducerInterceptor sqsProducerInterceptor;

    public XlogSqsProducerBeanPostProcessor(LogSender logSender, XlogProperties xlogProperties) {
        this.sqsProducerInterceptor = new SqsProducerInterceptor(logSender, xlogProperties.getStoreName());
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (!(bean instanceof SqsService)) {
            return bean;
        }
        Enhancer enhancer = new Enhancer();
        // The superclass is SqsService itself, not the bean's class. Every call goes on to the
        // original bean, so its state and a subclass's overrides stay in effect.
        enhancer.setSuperclass(SqsService.class);
        enhancer.setCallback((MethodInterceptor) (o, method, objects, methodProxy) -> {
            // Evaluated for every intercepted method, including those inherited from Object. Those
            // never match, so they fall through to the plain call.
            SqsSendData sqsSendData = createSqsSendData(method, objects);
            if (sqsSendData == null) {
                return methodProxy.invoke(bean, objects);
            }
            return sqsProducerInterceptor.intercept(sqsSendData, () -> methodProxy.invoke(bean, objects));
        });
        return enhancer.create();
    }

    // Maps the arguments of a send call onto SqsSendData by checking the method name, argument
    // count and argument types in turn, and returns null when no shape matches. Three shapes are
    // recognised for each of the two names. For example, sendStrMsg("q", "hello", headers) hits
    // the second branch and sets queue name "q", text "hello" and properties headers. A null in
    // any checked position fails instanceof, so that call is not logged.
    @Nullable
    private SqsSendData createSqsSendData(Method method, Object[] objects) {
        SqsSendData sqsSendData = new SqsSendData();
        // This is the four-argument text send with a String third argument. That third value is
        // not copied; the Map in fourth place becomes the properties.
        if ("sendStrMsg".equals(method.getName())
            && objects.length == 4
            && objects[0] instanceof String && objects[1] instanceof String
            && objects[2] instanceof String && objects[3] instanceof Map) {
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageText((String) objects[1]);
            sqsSendData.setProperties((Map) objects[3]);
            return sqsSendData;
        } else if ("sendStrMsg".equals(method.getName())
            && objects.length == 3
            && objects[0] instanceof String && objects[1] instanceof String
            && objects[2] instanceof Map) {
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageText((String) objects[1]);
            sqsSendData.setProperties((Map) objects[2]);
            return sqsSendData;
        } else if ("sendStrMsg".equals(method.getName())
            && objects.length == 4
            && objects[0] instanceof String && objects[1] instanceof String
            && objects[2] instanceof Map && objects[3] instanceof JSONObject) {
            // Here the Map is third and a JSONObject is fourth. The JSONObject is not copied.
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageText((String) objects[1]);
            sqsSendData.setProperties((Map) objects[2]);
            return sqsSendData;
        } else if ("sendBase64Msg".equals(method.getName())
            && objects.length == 4
            && objects[0] instanceof String && objects[1] instanceof byte[]
            && objects[2] instanceof Map && objects[3] instanceof JSONObject) {
            // Byte sends fill messageBytes instead of messageText. The JSONObject in fourth place
            // is not copied.
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageBytes((byte[]) objects[1]);
            sqsSendData.setProperties((Map) objects[2]);
            return sqsSendData;
        } else if ("sendBase64Msg".equals(method.getName())
            && objects.length == 3
            && objects[0] instanceof String && objects[1] instanceof byte[]
            && objects[2] instanceof Map) {
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageBytes((byte[]) objects[1]);
            sqsSendData.setProperties((Map) objects[2]);
            return sqsSendData;
        } else if ("sendBase64Msg".equals(method.getName())
            && objects.length == 4
            && objects[0] instanceof String && objects[1] instanceof byte[]
            && objects[2] instanceof String && objects[3] instanceof Map) {
            // This is the four-argument byte send with a String third argument, which is not
            // copied. The Map is taken from the last position.
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageBytes((byte[]) objects[1]);
            sqsSendData.setProperties((Map) objects[3]);
            return sqsSendData;
        } else {
            // No shape matched, so the caller invokes the method on the original bean without the
            // interceptor.
            return null;
        }
    }

}
