package com.calnelor.xlog.springboot.method.model;

import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.DefaultLogEvent;
import com.calnelor.xlog.core.utils.Callable;
import com.calnelor.xlog.logsender.model.LogSender;

/**
 * Sends one "XlogMethod" event per call of a method annotated @XlogMethod, in the trace of the
 * calling thread.
 */
public class XlogMethodInterceptor {

    public static final String EVENT_TYPE = "XlogMethod";

    private final LogSender logSender;

    private final String storeName;

    public XlogMethodInterceptor(LogSender logSender, String storeName) {
        this.logSender = logSender;
        this.storeName = storeName;
    }

    /**
     * @param resourceName declaring class and method, e.g. com.example.Service.run
     */
    public Object intercept(String resourceName, Callable<Object> callable) throws Throwable {
        DefaultLogEvent event = new DefaultLogEvent();
        event.setType(EVENT_TYPE);
        event.setStoreName(storeName);
        event.setName(resourceName);
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setTenantInfo(LogContext.getTenantInfo());
        try {
            return callable.call();
        } catch (Throwable throwable) {
            // Recorded, then rethrown unchanged.
            event.setThrowable(throwable);
            throw throwable;
        } finally {
            event.fetchContext();
            logSender.send(event);
        }
    }
}
