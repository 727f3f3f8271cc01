/*
 * Contract for accepting a log event or a raw JSON string.
 */
package com.calnelor.xlog.logsender.model;

import com.calnelor.xlog.core.model.LogEvent;

public interface LogAppender {
    void offer(LogEvent event);

    void offer(String jsonString);
}
