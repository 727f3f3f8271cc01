/*
 * Contract for sending a log event or a raw JSON string.
 */
package com.calnelor.xlog.logsender.model;

import com.calnelor.xlog.core.model.LogEvent;

public interface LogSender {
    void send(LogEvent event);

    void send(String jsonString);
}
