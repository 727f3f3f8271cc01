/*
 * Records each message-bus publish as a log event and hands it to the log sender. beforeCall
 * builds the event from the PubRequest in args[0] and stores it in a per-thread slot. afterCall or
 * onException then takes the event back, clears the slot, adds the outcome and sends it. Both
 * calls must run on the same thread, and beforeCall must come first, because the event is found
 * only through that thread-local.
 */
package com.calnelor.xlog.messagebus.model.impl;

import com.alibaba.fastjson.JSON;
import com.calnelor.janus.message.sdk.RequestMessage;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.MessageBusProducerLogEvent;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;

public class MessageBusProducerListenerImpl extends MethodEventListener {

    /**
     * Static, so every instance shares it; it carries the event only between beforeCall and its
     * matching afterCall or onException on one thread.
     */
    private static final ThreadLocal<MessageBusProducerLogEvent> cache = new ThreadLocal<>();

    private final LogSender logSender;

    private final String storeName;

    public MessageBusProducerListenerImpl(final LogSender logSender, final String storeName) {
        this.logSender = logSender;
        this.storeName = storeName;
    }

    @Override
    public void beforeCall(final Object target, final LogEvent logEvent, final Object[] args) {

        MessageBusProducerLogEvent event = new MessageBusProducerLogEvent();
        // Stored before the request is read, so a failure while reading still leaves an event for
        // the later call to send.
        cache.set(event);

        event.setStoreName(storeName);
        event.setTraceId(LogContext.getTraceId());
        try {
            PubRequest pubRequest = (PubRequest) args[0];
            event.setName(pubRequest.getPubCode());

            RequestMessage requestMessage = pubRequest.getRequestMessage();
            String messageText = requestMessage.getContent();
            event.setMessageText(messageText);
            // Counted in UTF-8 bytes rather than characters, so "é" adds 2.
            event.setMessageTextSize(messageText.getBytes(StandardCharsets.UTF_8).length);

            event.setBusinessNo((String) requestMessage.getProperties().get("businessNo"));

            event.setMessageProperties(JSON.toJSONString(requestMessage.getProperties()));



        } catch (Throwable throwable) {
            // Errors while collecting data go into the event's message instead of being thrown, so
            // logging cannot break the publish call.
            event.setMessage("[Before]收集MessageBusProducer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }

    @Override
    public Object afterCall(final Object target, final LogEvent logEvent, final Object[] args, final Object result) {
        MessageBusProducerLogEvent event = cache.get();
        cache.remove();

        try {

            PubResponse response = ((PubResponse) result);
            if (response.getSuccess()) {
                event.setMessageId(response.getMessageId());
            } else {
                // The flag is set only on failure; success keeps the event's default.
                event.setSuccessful(false);
                event.setMessage(response.getError());
            }
        } catch (Throwable throwable) {
            event.setMessage("[After]收集MessageBusProducer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }

        logSender.send(event);
        return result;
    }

    @Override
    public void onException(final Object target, final LogEvent logEvent, final Throwable ex) {
        MessageBusProducerLogEvent event = cache.get();
        cache.remove();
        // Only the request data from beforeCall and the exception are sent; no response fields
        // exist here.
        event.setThrowable(ex);
        logSender.send(event);
    }
}
