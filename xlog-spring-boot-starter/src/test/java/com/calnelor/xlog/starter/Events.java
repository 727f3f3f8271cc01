package com.calnelor.xlog.starter;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.logsender.model.LogAppender;
import com.calnelor.xlog.logsender.model.impl.MockLogAppender;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.context.ApplicationContext;

/**
 * Reads the events the starter's mock appender (xlog.log-sender.mock.enabled) received; every
 * event seen is kept, so a test can look for one that came earlier.
 */
class Events {

    final List<LogEvent> seen = new ArrayList<>();

    private final MockLogAppender appender;

    Events(ApplicationContext context) {
        appender = context.getBeansOfType(LogAppender.class).values().stream()
                .filter(MockLogAppender.class::isInstance).map(MockLogAppender.class::cast).findFirst().orElseThrow();
    }

    /** The first event (seen or still to come within seconds) that matches; fails if none does. */
    @SuppressWarnings("unchecked")
    <T extends LogEvent> T await(Class<T> type, Predicate<T> predicate) throws InterruptedException {
        while (true) {
            for (LogEvent event : seen) {
                if (type.isInstance(event) && predicate.test((T) event)) {
                    seen.remove(event);
                    return (T) event;
                }
            }
            LogEvent next = appender.poll(5);
            if (next == null) {
                throw new AssertionError("no " + type.getSimpleName() + " event that matches; seen: " + seen);
            }
            seen.add(next);
        }
    }
}
