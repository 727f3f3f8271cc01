/*
 * Logs each intercepted message-producer call. Before the call it builds an event from the log
 * context and the first argument and keeps it in a per-thread slot. After the call, or on
 * exception, it takes the event back, adds the outcome and passes it to the sender. beforeCall
 * must run first, on the same thread as the later hook.
 */
package com.calnelor.xlog.janus.model.impl;

import com.alibaba.fastjson.JSON;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.JanusProducerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogJanusSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;

public class JanusProducerListenerImpl extends MethodEventListener {

    /**
     * Holds the event between the before and after hooks of one call. Both end hooks remove it, so
     * a reused thread does not carry an old event into its next call.
     */
    private final static ThreadLocal<JanusProducerLogEvent> cache = new ThreadLocal<>();

    private final LogSender logSender;
    private final String storeName;
    private final XlogJanusSettings xlogJanusSettings;

    public JanusProducerListenerImpl(LogSender logSender, String storeName, XlogJanusSettings xlogJanusSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogJanusSettings = xlogJanusSettings;
    }

    @Override
    public void beforeCall(Object target, LogEvent logEvent, Object[] args) {
        JanusProducerLogEvent event = new JanusProducerLogEvent();
        // Stored before the fields are filled, so the end hooks still find the event even if
        // reading the message throws below.
        cache.set(event);

        event.setStoreName(storeName);
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setTenantInfo(LogContext.getTenantInfo());
        if (xlogJanusSettings != null) {
            event.setLimitSize(xlogJanusSettings.getLimitSize());
        }

        try {
            // A wrong argument type or an empty array lands in the catch, and the event is still
            // sent later with the error text.
            SealedMessage sealedMessage = (SealedMessage) args[0];
            event.setName(sealedMessage.getHeader().getRequestName());

            String messageText = JSON.toJSONString(sealedMessage.getPayload().getObj());
            event.setMessageText(messageText);
            // Counted in UTF-8 bytes, not chars: "é" counts 2.
            event.setMessageTextSize(messageText.getBytes(StandardCharsets.UTF_8).length);
            event.setMessageProperties(JSON.toJSONString(sealedMessage.getHeader().getOthers()));
            event.setMessageId(sealedMessage.getHeader().getMsgId());

        } catch (Throwable throwable) {
            event.setMessage("[Before]收集JanusProducer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }

    @Override
    public Object afterCall(Object target, LogEvent logEvent, Object[] args, Object result) {

        JanusProducerLogEvent event = cache.get();
        cache.remove();
        try {

            // A null or non-Boolean result is caught and recorded as the message, and the original
            // result is still returned unchanged.
            event.setSuccessful((boolean) result);

        } catch (Throwable throwable) {
            event.setMessage("[After]收集JanusProducer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }

        logSender.send(event);
        return result;
    }

    @Override
    public void onException(Object target, LogEvent logEvent, Throwable ex) {

        JanusProducerLogEvent event = cache.get();
        cache.remove();

        // No success flag is set here; the attached throwable records the failure instead.
        event.setThrowable(ex);
        logSender.send(event);
    }
}
