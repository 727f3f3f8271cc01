package com.calnelor.xlog.springboot.webmvc.model;

import com.calnelor.xlog.core.model.impl.ApiLogEvent;

import io.swagger.annotations.ApiOperation;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 接口入口处理器: finds the controller method that will handle the request and puts it (and its
 * swagger ApiOperation) on the ApiLogEvent.
 */
public class ApiEntryProcessor {

    private final RequestMappingHandlerMapping requestMappingHandlerMapping;

    @Nullable
    private final SwaggerUtil swaggerUtil;

    @Nullable
    private final PathUtilRequiredProcessor pathUtilRequiredProcessor;

    public ApiEntryProcessor(RequestMappingHandlerMapping requestMappingHandlerMapping,
                             @Nullable SwaggerUtil swaggerUtil,
                             @Nullable PathUtilRequiredProcessor pathUtilRequiredProcessor) {
        this.requestMappingHandlerMapping = requestMappingHandlerMapping;
        this.swaggerUtil = swaggerUtil;
        this.pathUtilRequiredProcessor = pathUtilRequiredProcessor;
    }

    /**
     * Requests that no controller method handles leave the event unchanged.
     */
    public void process(HttpServletRequest request, ApiLogEvent event) throws Exception {
        // The filter runs before the DispatcherServlet, so the parsed path the mapping needs may
        // not be there yet.
        if (pathUtilRequiredProcessor != null) {
            pathUtilRequiredProcessor.process(request);
        }
        HandlerExecutionChain chain = requestMappingHandlerMapping.getHandler(request);
        if (chain == null || !(chain.getHandler() instanceof HandlerMethod)) {
            return;
        }
        Method method = ((HandlerMethod) chain.getHandler()).getMethod();
        event.setEntry(method.getDeclaringClass().getName() + "." + method.getName());
        // SwaggerUtil is a bean only when swagger is on the classpath.
        if (swaggerUtil != null) {
            ApiOperation apiOperation = swaggerUtil.getApiOperation(method);
            if (apiOperation != null) {
                event.setApiOperation(apiOperation.value());
            }
        }
    }
}
