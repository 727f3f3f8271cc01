/*
 * Wraps each onMessage or onMessageWithResult call on a class annotated
 * @GlobalMessageEventListener in an around advice that logs the consumed message. toData packs the
 * four bound arguments and the annotation's queue name into a StandaloneMessageData. That object
 * goes to the interceptor together with the join point's proceed, and the listener itself runs
 * only through that callback.
 */
package com.calnelor.xlog.springboot.autoconfiguration.standalone;

import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;
import com.calnelor.xlog.standalone.model.StandaloneConsumerInterceptor;
import com.calnelor.xlog.standalone.model.StandaloneMessageData;

import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.support.AopUtils;

/**
 * Logs each message a @GlobalMessageEventListener bean consumes (onMessage or onMessageWithResult);
 * the event is named after the annotation's queue.
 */
@Aspect
public class XlogStandaloneConsumerAdvice {

    private final StandaloneConsumerInterceptor standaloneConsumerInterceptor;

    public XlogStandaloneConsumerAdvice(StandaloneConsumerInterceptor standaloneConsumerInterceptor) {
        this.standaloneConsumerInterceptor = standaloneConsumerInterceptor;
    }

    /**
     * args binds by position and type, so only methods taking exactly (String, Map, String,
     * String) are advised; other overloads run without an event.
     */
    @Around("@within(com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener)"
            + " && (execution(* onMessage(..)) || execution(* onMessageWithResult(..)))"
            + " && args(messageId, headers, messageBody, source)")
    public Object cut(ProceedingJoinPoint proceedingJoinPoint, String messageId, Map headers, String messageBody, String source) throws Throwable {
        // The annotation is read from the target's class rather than the proxy's; if it is not
        // found there, the event name is null.
        GlobalMessageEventListener annotation = AopUtils.getTargetClass(proceedingJoinPoint.getTarget())
                .getAnnotation(GlobalMessageEventListener.class);
        // Whatever intercept returns, or throws, is what the listener call returns or throws.
        return standaloneConsumerInterceptor.intercept(
                toData(annotation == null ? null : annotation.queueName(), messageId, headers, messageBody, source),
                proceedingJoinPoint::proceed);
    }

    /**
     * The consumed message as the interceptor reads it; also used by XlogStandaloneConsumerAdvice2.
     */
    static StandaloneMessageData toData(String queueName, String messageId, Map headers, String messageBody, String source) {
        // Fields are copied one to one with no checks, so null arguments stay null in the data.
        StandaloneMessageData data = new StandaloneMessageData();
        data.setName(queueName);
        data.setMessageId(messageId);
        data.setHeaders(headers);
        data.setMessageBody(messageBody);
        data.setSource(source);
        return data;
    }
}
