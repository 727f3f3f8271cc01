package com.calnelor.xlog.logsender.factory;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.logsender.model.LogEventCompacter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the compacter for an event class by naming convention and caches the result, including
 * misses. The cache is synchronized, since the first check runs outside the lock.
 */
public class LogEventCompacterFactory {
    private final Map<Class<? extends LogEvent>, LogEventCompacter> eventCompacterCache = Collections.synchronizedMap(new HashMap<>());

    public LogEventCompacter getEventCompacter(final Class<? extends LogEvent> logEventClass) {
        if (eventCompacterCache.containsKey(logEventClass)) {
            return eventCompacterCache.get(logEventClass);
        } else {
            // The lock is on the class, so every factory instance shares it.
            synchronized (LogEventCompacterFactory.class) {
                if (eventCompacterCache.containsKey(logEventClass)) {
                    return eventCompacterCache.get(logEventClass);
                } else {
                    try {
                        final String packageName = LogEventCompacter.class.getPackage().getName();
                        // For example, HttpLogEvent maps to
                        // com.calnelor.xlog.logsender.model.impl.HttpLogEventCompacter, which
                        // needs a public no-arg constructor.
                        final String className = String.format("%s.impl.%sCompacter", packageName, logEventClass.getSimpleName());
                        final Class<?> compacterClass = Class.forName(className);
                        final LogEventCompacter compacter = (LogEventCompacter) compacterClass.getConstructor().newInstance();
                        eventCompacterCache.put(logEventClass, compacter);
                    } catch (Throwable ignored) {
                        // Any failure caches null so the reflective lookup is not repeated;
                        // callers must handle a null compacter.
                        eventCompacterCache.put(logEventClass, null);
                    }
                    return eventCompacterCache.get(logEventClass);
                }
            }
        }
    }
}
