/*
 * Does the same logging as XlogStandaloneConsumerAdvice, but for classes annotated
 * @GlobalEventListener. It reuses that class's toData, so events from both annotations have the
 * same shape and differ only in which annotation supplies the queue name.
 */
package com.calnelor.xlog.springboot.autoconfiguration.standalone;

import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalEventListener;
import com.calnelor.xlog.standalone.model.StandaloneConsumerInterceptor;

import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.support.AopUtils;

/**
 * Logs each message a @GlobalEventListener bean consumes (onMessage or onMessageWithResult);
 * the event is named after the annotation's queue.
 */
@Aspect
public class XlogStandaloneConsumerAdvice2 {

    private final StandaloneConsumerInterceptor standaloneConsumerInterceptor;

    public XlogStandaloneConsumerAdvice2(StandaloneConsumerInterceptor standaloneConsumerInterceptor) {
        this.standaloneConsumerInterceptor = standaloneConsumerInterceptor;
    }

    /**
     * Only methods whose parameters are exactly (String, Map, String, String) match args; others
     * execute without an event.
     */
    @Around("@within(com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalEventListener)"
            + " && (execution(* onMessage(..)) || execution(* onMessageWithResult(..)))"
            + " && args(messageId, headers, messageBody, source)")
    public Object cut(ProceedingJoinPoint proceedingJoinPoint, String messageId, Map headers, String messageBody, String source) throws Throwable {
        GlobalEventListener annotation = AopUtils.getTargetClass(proceedingJoinPoint.getTarget())
                .getAnnotation(GlobalEventListener.class);
        // The listener runs only inside proceed, which the interceptor calls; what intercept
        // returns is what the listener call returns. A missing annotation gives a null event name.
        return standaloneConsumerInterceptor.intercept(
                XlogStandaloneConsumerAdvice.toData(annotation == null ? null : annotation.queueName(), messageId, headers, messageBody, source),
                proceedingJoinPoint::proceed);
    }
}
