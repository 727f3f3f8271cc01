package com.calnelor.xlog.core.model;

/**
 * Sees each event before it is sent; false drops it.
 */
public interface BeforeSendingEventHandler {
    boolean handle(LogEvent event);
}
