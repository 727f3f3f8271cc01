package com.calnelor.xlog.springboot.webmvc.model;

import io.swagger.annotations.ApiOperation;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

public class SwaggerUtil {

    /**
     * Looks up the ApiOperation annotation on the method itself, then on the same method of the declaring class's interfaces.
     */
    @Nullable
    public ApiOperation getApiOperation(Method method) {
        ApiOperation localAnnotation = method.getAnnotation(ApiOperation.class);
        if (localAnnotation !=null){
            return localAnnotation;
        }
        // Only the interfaces the declaring class implements directly are searched, in the order
        // getInterfaces returns them. The first one that carries the annotation wins.
        for (Class<?> anInterface : method.getDeclaringClass().getInterfaces()) {
            try {
                // The parameter types must match exactly. NoSuchMethodException only means this
                // interface lacks the method, so the search moves on.
                ApiOperation annotation = anInterface.getMethod(method.getName(), method.getParameterTypes()).getAnnotation(ApiOperation.class);
                if (annotation != null) {
                    return annotation;
                }
            } catch (NoSuchMethodException ignored) {
            }
        }

        return null;
    }
}
