/*
 * Around advice that routes each method annotated with @Scheduled through XlogScheduleInterceptor,
 * keyed by the declaring class name and method name.
 */
package com.calnelor.xlog.springboot.autoconfiguration.schedule;

import com.calnelor.xlog.springboot.schedule.model.XlogScheduleInterceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class XlogScheduleAdvice {
    private final XlogScheduleInterceptor xlogScheduleInterceptor;

    @Autowired
    public XlogScheduleAdvice(XlogScheduleInterceptor xlogScheduleInterceptor) {
        this.xlogScheduleInterceptor = xlogScheduleInterceptor;
    }

    @Around("@annotation(org.springframework.scheduling.annotation.Scheduled)")
    public Object cut(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // The cast assumes Spring AOP's join point type; any other join point type throws
        // ClassCastException.
        Signature signature = ((MethodInvocationProceedingJoinPoint) proceedingJoinPoint).getSignature();
        // Builds names like com.example.Jobs.refresh; a null declaring type name becomes the text
        // "null".
        String resourceName = new StringBuilder(String.valueOf(signature.getDeclaringTypeName()))
                .append(".")
                .append(signature.getName())
                .toString();
        // The interceptor receives proceed as a callback, so it decides when the scheduled method
        // runs, and that method's return value or exception passes back through.
        return xlogScheduleInterceptor.intercept(resourceName, proceedingJoinPoint::proceed);
    }
}
