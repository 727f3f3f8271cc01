/*
 * Wraps every call to the Ribbon load-balancing Feign client's execute method. The request and its
 * options are passed to the injected interceptor, together with a callback that resumes the
 * original call, so the interceptor can run the real HTTP call through it.
 */
package com.calnelor.xlog.springboot.autoconfiguration.feign;

import com.calnelor.xlog.springboot.feign.model.XlogFeignInterceptor;

import feign.Request;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class XlogFeignAdvice {

    private final XlogFeignInterceptor feignInterceptor;

    @Autowired
    public XlogFeignAdvice(final XlogFeignInterceptor feignInterceptor) {
        this.feignInterceptor = feignInterceptor;
    }

    @Around(value = "execution (* org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient.execute(..))")
    public Object cut(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        final Object[] args = proceedingJoinPoint.getArgs();

        // Casting args[0] and args[1] relies on execute taking a Request followed by
        // Request.Options. The proceed reference is the continuation that performs the actual
        // client call.
        return feignInterceptor.intercept((Request) args[0], (Request.Options) args[1], proceedingJoinPoint::proceed);
    }

}
