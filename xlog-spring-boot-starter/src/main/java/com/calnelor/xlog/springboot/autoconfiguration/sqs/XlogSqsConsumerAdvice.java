/*
 * Aspect that hands each matching cusListener call, with its SqsData argument, to
 * SqsConsumerInterceptor and passes the proceed call along as a callback.
 */
package com.calnelor.xlog.springboot.autoconfiguration.sqs;

import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.sqs.model.SqsConsumerInterceptor;
import com.calnelor.xplat.aws.SqsData;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Logs each message an AbsSQSListener bean consumes (its cusListener call).
 */
@Aspect
public class XlogSqsConsumerAdvice {

    private final SqsConsumerInterceptor sqsConsumerInterceptor;

    public XlogSqsConsumerAdvice(LogSender logSender, XlogProperties xlogProperties) {
        this.sqsConsumerInterceptor = new SqsConsumerInterceptor(logSender, xlogProperties.getStoreName());
    }

    /**
     * args(sqsData) binds by type, so only calls with exactly one argument, an SqsData, match.
     */
    @Around("execution(* com.calnelor.xplat.aws.sqs.listener.AbsSQSListener+.cusListener(..)) && args(sqsData)")
    public Object cut(ProceedingJoinPoint proceedingJoinPoint, SqsData sqsData) throws Throwable {
        // The result is cast to Boolean, so an advised cusListener must return boolean or Boolean.
        return sqsConsumerInterceptor.intercept(sqsData, () -> (Boolean) proceedingJoinPoint.proceed());
    }
}
