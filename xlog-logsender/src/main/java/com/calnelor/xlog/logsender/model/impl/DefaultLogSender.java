/*
 * Fans each log event or raw JSON string out to every registered LogAppender, in the order the
 * appenders were added. Events first pass an optional BeforeSendingEventHandler that can veto
 * them, while JSON strings skip that check.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.model.BeforeSendingEventHandler;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.logsender.model.LogAppender;
import com.calnelor.xlog.logsender.model.LogSender;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultLogSender implements LogSender {

    private final List<LogAppender> logAppenderList = new ArrayList<>();

    private final BeforeSendingEventHandler eventHandler;

    public DefaultLogSender(final BeforeSendingEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public void send(final LogEvent event) {
        try {
            // A false result drops the event, but if the handler throws, the error is logged and
            // the event is still offered to the appenders.
            if (eventHandler != null && !eventHandler.handle(event)) {
                return;
            }
        } catch (Throwable throwable) {
            log.warn("BeforeSendingEventHandler.handle遇到异常!", throwable);
        }

        for (final LogAppender logAppender : logAppenderList) {
            logAppender.offer(event);
        }
    }

    @Override
    public void send(final String jsonString) {
        for (final LogAppender logAppender : logAppenderList) {
            logAppender.offer(jsonString);
        }
    }

    public void addLogAppender(final LogAppender logAppender) {
        this.logAppenderList.add(logAppender);
    }
}
