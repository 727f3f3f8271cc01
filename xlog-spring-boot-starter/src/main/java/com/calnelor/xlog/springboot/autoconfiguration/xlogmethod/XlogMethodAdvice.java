/*
 * Logs every call of a method annotated @XlogMethod by passing its name and the join point's
 * proceed to XlogMethodInterceptor.
 */
package com.calnelor.xlog.springboot.autoconfiguration.xlogmethod;

import com.calnelor.xlog.springboot.method.model.XlogMethodInterceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class XlogMethodAdvice {

    private final XlogMethodInterceptor xlogMethodInterceptor;

    public XlogMethodAdvice(XlogMethodInterceptor xlogMethodInterceptor) {
        this.xlogMethodInterceptor = xlogMethodInterceptor;
    }

    /**
     * The name is the declaring type plus the method, as for scheduled jobs.
     */
    @Around("@annotation(com.calnelor.xlog.springboot.xlogmethod.annotation.XlogMethod)")
    public Object cut(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        Signature signature = proceedingJoinPoint.getSignature();
        // For example, run declared in com.example.OrderService gives
        // com.example.OrderService.run; overloads of one method share a name because no parameter
        // types are included.
        String resourceName = signature.getDeclaringTypeName() + "." + signature.getName();
        // The caller gets the return value or throwable of intercept.
        return xlogMethodInterceptor.intercept(resourceName, proceedingJoinPoint::proceed);
    }
}
