/*
 * Moves an oversized MQ message body out to the object sender and keeps only the returned URL on
 * the event. The check uses the recorded message size, not the text length. A null message text is
 * left alone even when the recorded size is over the limit. Without a sender set, the URL becomes
 * null and the text is dropped.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.MqLogEvent;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogEventCompacter;
import com.calnelor.xlog.logsender.model.ObjectSender;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class MqLogEventCompacter implements LogEventCompacter {
    private ObjectSender objectSender;

    @Override
    public void compact(LogEvent event, int limitSize) {
        if (!(event instanceof MqLogEvent)) {
            return;
        }
        final MqLogEvent mqEvent = (MqLogEvent) event;
        try {
            final String messageText = mqEvent.getMessageText();
            final int messageTextSize = mqEvent.getMessageTextSize();
            // Example with a limit of 1024: a size of 2048 moves the text out, while a size of
            // exactly 1024 keeps it.
            if (messageTextSize > limitSize) {
                //如果消息大于限定值
                if (!Objects.isNull(messageText)) {
                    //如果原始消息不为空，则置空原始消息，设定新的获取原始消息的URL
                    mqEvent.setMessageText(null);
                    mqEvent.setMessageTextUrl(objectSender != null ? objectSender.send(messageText.getBytes(StandardCharsets.UTF_8), "json") : null);
                }
            }
        } catch (Throwable th) {
            // Failures go into the event's message, replacing it, so compact never throws.
            mqEvent.setMessage(String.format("[%s]处理日志时异常: %s", this.getClass().getSimpleName(), ExceptionUtil.toDesc(th)));
        }
    }

    @Override
    public void setObjectSender(ObjectSender objectSender) {
        this.objectSender = objectSender;
    }
}
