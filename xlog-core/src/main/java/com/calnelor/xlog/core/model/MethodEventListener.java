package com.calnelor.xlog.core.model;

/**
 * Receives the calls of a method instrumented by JavassistUtil.installEventListener: beforeCall
 * with a new event, then afterCall (whose return value the method returns) or onException.
 */
public abstract class MethodEventListener {

    public abstract void beforeCall(Object target, LogEvent logEvent, Object[] args);

    public abstract Object afterCall(Object target, LogEvent logEvent, Object[] args, Object result);

    public abstract void onException(Object target, LogEvent logEvent, Throwable ex);

    /**
     * True runs the method unchanged, with no event.
     */
    public boolean shouldSkip(Object target, Object[] args) {
        return false;
    }
}
