/*
 * Wraps a message-bus publish call so each attempt yields one producer log event. The event is
 * filled from the request before the call, then from the response or the thrown error, and is
 * always handed to the log sender in a finally block. Errors while reading the request are stored
 * on the event instead of thrown, so they never stop the publish.
 */
package com.calnelor.xlog.messagebus.model;

import com.alibaba.fastjson.JSON;
import com.calnelor.janus.message.sdk.RequestMessage;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.MessageBusProducerLogEvent;
import com.calnelor.xlog.core.utils.Callable;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;

/**
 * 拦截生产者
 */
public class MessageBusProducerInterceptor {

    private final LogSender logSender;
    private final String storeName;

    public MessageBusProducerInterceptor(LogSender logSender, String storeName) {
        this.logSender = logSender;
        this.storeName = storeName;
    }

    /**
     * Casts the callable's result to PubResponse and returns it unchanged; any throwable is
     * recorded on the event and rethrown as is.
     */
    public Object intercept(PubRequest pubRequest, Callable<Object> callable) throws Throwable {
        final MessageBusProducerLogEvent event = new MessageBusProducerLogEvent();
        event.setTraceId(LogContext.getTraceId());
        event.setName(pubRequest.getPubCode());
        event.setStoreName(storeName);
        beforeSend(event, pubRequest);

        try {
            final PubResponse result = (PubResponse) callable.call();

            // A non-success response does not throw: the event is marked failed with the
            // response's error text, and no message id is set.
            if (result.getSuccess()) {
                event.setMessageId(result.getMessageId());
            } else {
                event.setSuccessful(false);
                event.setMessage(result.getError());
            }
            return result;
        } catch (final Throwable throwable) {
            event.setThrowable(throwable);
            throw throwable;
        } finally {
            logSender.send(event);
        }
    }

    private void beforeSend(MessageBusProducerLogEvent event, PubRequest pubRequest) {
        // 收集生产者日志数据
        try {
            final RequestMessage requestMessage = pubRequest.getRequestMessage();
            final String messageText = requestMessage.getContent();
            event.setMessageText(messageText);
            // Size is counted in UTF-8 bytes, not characters, so "é" counts as 2.
            event.setMessageTextSize(messageText.getBytes(StandardCharsets.UTF_8).length);
            event.setBusinessNo((String) requestMessage.getProperties().get("businessNo"));
            event.setMessageProperties(JSON.toJSONString(requestMessage.getProperties()));
        } catch (Throwable throwable) {
            event.setMessage("收集MessageBusProducer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }
}
