/*
 * Shrinks a log event in place to a size limit; the default setObjectSender ignores the sender.
 */
package com.calnelor.xlog.logsender.model;

import com.calnelor.xlog.core.model.LogEvent;

public interface LogEventCompacter {
    void compact(final LogEvent event, final int limitSize);
    default void setObjectSender(ObjectSender objectSender) {
    }
}
