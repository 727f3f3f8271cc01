package com.calnelor.xlog.springboot.schedule.model;

import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.DefaultLogEvent;
import com.calnelor.xlog.core.utils.Callable;
import com.calnelor.xlog.logsender.model.LogSender;

/**
 * Each run of a @Scheduled method starts its own trace and sends one "Schedule" event.
 */
public class XlogScheduleInterceptor {

    public static final String EVENT_TYPE = "Schedule";

    private final LogSender logSender;

    private final String storeName;

    public XlogScheduleInterceptor(LogSender logSender, String storeName) {
        this.logSender = logSender;
        this.storeName = storeName;
    }

    /**
     * @param resourceName declaring class and method, e.g. com.example.Jobs.refresh
     */
    public Object intercept(String resourceName, Callable<Object> callable) throws Throwable {
        LogContext.init();
        DefaultLogEvent event = new DefaultLogEvent();
        event.setType(EVENT_TYPE);
        event.setStoreName(storeName);
        event.setName(resourceName);
        event.setTraceId(LogContext.getTraceId());
        try {
            return callable.call();
        } catch (Throwable throwable) {
            // Recorded, then rethrown to the scheduler unchanged.
            event.setThrowable(throwable);
            throw throwable;
        } finally {
            // Points the job added on this thread go with the event; the context is then cleared
            // so the next run on this pooled thread starts clean.
            event.fetchContext();
            logSender.send(event);
            LogContext.clear();
        }
    }
}
