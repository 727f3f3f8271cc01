/*
 * Replaces each SqsService bean with a CGLIB proxy that records outgoing SQS sends. Every call on
 * the proxy is matched against the known sendStrMsg and sendBase64Msg argument shapes. A match
 * yields an SqsSendData with queue name, body and properties, which goes with a send callback to
 * the SqsProducerInterceptor, and any other call goes straight to the original bean. One
 * interceptor, built from the LogSender and the configured store name, serves all proxies.
 */
package com.calnelor.xlog.springboot.autoconfiguration.sqs;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.sqs.model.SqsProducerInterceptor;
import com.calnelor.xlog.sqs.model.SqsSendData;
import com.calnelor.xplat.aws.sqs.SqsService;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

public class XlogSqsProducerBeanPostProcessor implements BeanPostProcessor {

    /**
     * Built once in the constructor and shared by every SqsService proxy this processor creates.
     */
    private final SqsProducerInterceptor sqsProducerInterceptor;

    public XlogSqsProducerBeanPostProcessor(LogSender logSender, XlogProperties xlogProperties) {
        this.sqsProducerInterceptor = new SqsProducerInterceptor(logSender, xlogProperties.getStoreName());
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (!(bean instanceof SqsService)) {
            return bean;
        }
        // The proxy is a new SqsService from the no-arg constructor that hands every call on to the
        // original bean, so the bean's state and a subclass's overrides stay in effect.
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(SqsService.class);
        enhancer.setCallback(new MethodInterceptor() {
            @Override
            public Object intercept(Object obj, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
                SqsSendData sqsSendData = createSqsSendData(method, objects);
                if (sqsSendData == null) {
                    // Non-send calls, and send calls whose arguments fit no known shape, skip
                    // logging entirely.
                    return methodProxy.invoke(bean, objects);
                }
                // The send to the original bean is handed over as a callback instead of being run
                // here, so it runs only if and when the interceptor calls it.
                return sqsProducerInterceptor.intercept(sqsSendData, () -> methodProxy.invoke(bean, objects));
            }
        });
        return enhancer.create();
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * Maps a call's arguments to SqsSendData, or returns null when the name, argument count or
     * runtime types fit none of the six shapes. instanceof is false for null, so a call with null
     * in any checked position is not logged. For example, sendStrMsg("q", "hi", props) takes the
     * second branch and gives queue "q", text "hi" and properties props.
     */
    private SqsSendData createSqsSendData(Method method, Object[] objects) {
        SqsSendData sqsSendData = new SqsSendData();
        if ("sendStrMsg".equals(method.getName())
                && objects.length == 4
                && objects[0] instanceof String
                && objects[1] instanceof String
                && objects[2] instanceof String
                && objects[3] instanceof Map) {
            // In this shape the third String argument is not recorded; only the queue, the text
            // and the map are kept.
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageText((String) objects[1]);
            sqsSendData.setProperties((Map) objects[3]);
        } else if ("sendStrMsg".equals(method.getName())
                && objects.length == 3
                && objects[0] instanceof String
                && objects[1] instanceof String
                && objects[2] instanceof Map) {
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageText((String) objects[1]);
            sqsSendData.setProperties((Map) objects[2]);
        } else if ("sendStrMsg".equals(method.getName())
                && objects.length == 4
                && objects[0] instanceof String
                && objects[1] instanceof String
                && objects[2] instanceof Map
                && objects[3] instanceof JSONObject) {
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageText((String) objects[1]);
            sqsSendData.setProperties((Map) objects[2]);
        } else if ("sendBase64Msg".equals(method.getName())
                && objects.length == 4
                && objects[0] instanceof String
                && objects[1] instanceof byte[]
                && objects[2] instanceof Map
                && objects[3] instanceof JSONObject) {
            sqsSendData.setQueueName((String) objects[0]);
            // Binary bodies go to messageBytes instead of messageText; the trailing JSONObject is
            // dropped.
            sqsSendData.setMessageBytes((byte[]) objects[1]);
            sqsSendData.setProperties((Map) objects[2]);
        } else if ("sendBase64Msg".equals(method.getName())
                && objects.length == 3
                && objects[0] instanceof String
                && objects[1] instanceof byte[]
                && objects[2] instanceof Map) {
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageBytes((byte[]) objects[1]);
            sqsSendData.setProperties((Map) objects[2]);
        } else if ("sendBase64Msg".equals(method.getName())
                && objects.length == 4
                && objects[0] instanceof String
                && objects[1] instanceof byte[]
                && objects[2] instanceof String
                && objects[3] instanceof Map) {
            // In this shape the map is the fourth argument, and the third, a String, is not kept.
            sqsSendData.setQueueName((String) objects[0]);
            sqsSendData.setMessageBytes((byte[]) objects[1]);
            sqsSendData.setProperties((Map) objects[3]);
        } else {
            return null;
        }
        return sqsSendData;
    }

}
