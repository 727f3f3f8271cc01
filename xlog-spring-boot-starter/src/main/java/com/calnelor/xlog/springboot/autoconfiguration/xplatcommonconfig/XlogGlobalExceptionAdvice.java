/*
 * Wraps GlobalExceptionAdvice.defaultErrorHander so the exception it handles is stored on the
 * request under "api.request.attribute.controller.advice.exception", where code reading that
 * attribute can find it.
 */
package com.calnelor.xlog.springboot.autoconfiguration.xplatcommonconfig;

import jakarta.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class XlogGlobalExceptionAdvice {

    @Around("execution(* com.calnelor.common.config.exception.GlobalExceptionAdvice.defaultErrorHander(..))")
    public Object cut(final ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // 将异常放置到request-attribute中
        Object[] args = proceedingJoinPoint.getArgs();

        // Expects the request as the first argument and the exception as the third; other argument
        // types are left alone and the handler still runs.
        if (args[0] instanceof HttpServletRequest && args[2] instanceof Throwable) {
            ((HttpServletRequest) args[0]).setAttribute(
                    "api.request.attribute.controller.advice.exception",
                    args[2]
            );
        }

        // The handler's result, and any exception it throws, pass through unchanged.
        return proceedingJoinPoint.proceed();
    }


}
