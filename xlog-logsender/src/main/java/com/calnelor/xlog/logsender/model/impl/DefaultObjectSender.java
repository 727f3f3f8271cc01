/*
 * Passes objects on to an object appender that is set after construction. With no appender set,
 * send returns null, and a compacter then stores that null as the URL.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.logsender.model.ObjectAppender;
import com.calnelor.xlog.logsender.model.ObjectSender;

public class DefaultObjectSender implements ObjectSender {
    private ObjectAppender objectAppender;

    @Override
    public String send(byte[] data, String type) {
        return objectAppender != null ? objectAppender.offer(data, type) : null;
    }

    public void setObjectAppender(ObjectAppender objectAppender) {
        this.objectAppender = objectAppender;
    }
}
