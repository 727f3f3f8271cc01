/*
 * Wraps the consumer SDK's handler call for one message: it opens a fresh trace in LogContext,
 * fills a consumer event from the message, runs the handler and records its Boolean answer or its
 * throwable. The finally block attaches context, sends the event and clears LogContext, in that
 * order, on return and on throw alike.
 */
package com.calnelor.xlog.messagebus.model.impl;

import com.alibaba.fastjson.JSON;
import com.calnelor.phoenix.messagebus.model.MessageBusConsumerInterceptor;
import com.calnelor.phoenix.messagebus.model.ReceivedMessage;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.MessageBusConsumerLogEvent;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * 拦截消费者: the consumer SDK calls it around each message handler; one event per message.
 */
public class MessageBusConsumerInterceptorImpl implements MessageBusConsumerInterceptor {

    private final LogSender logSender;
    private final String storeName;

    public MessageBusConsumerInterceptorImpl(LogSender logSender, String storeName) {
        this.logSender = logSender;
        this.storeName = storeName;
    }

    @Override
    public Object intercept(ReceivedMessage message, Callable<Object> handler) throws Exception {
        // Each consumed message starts its own trace.
        LogContext.init();
        final MessageBusConsumerLogEvent event = new MessageBusConsumerLogEvent();
        event.setTraceId(LogContext.getTraceId());
        event.setName(message.getPubCode());
        event.setMessageId(message.getMessageId());
        event.setStoreName(storeName);
        // Collected before the handler runs, so the message content is logged even when the
        // handler throws.
        beforeExecute(event, message);

        try {
            Object result = handler.call();
            // A Boolean result is the handler's acknowledgement.
            if (result instanceof Boolean) {
                // A non-Boolean result, null included, leaves successful unset here.
                event.setSuccessful((Boolean) result);
            }
            return result;
        } catch (Throwable throwable) {
            event.setThrowable(throwable);
            // The same throwable is rethrown, so the SDK sees the handler's failure unchanged.
            throw throwable;
        } finally {
            event.fetchContext();
            logSender.send(event);
            // Clearing after the send leaves no trace id on the thread for the next message.
            LogContext.clear();
        }
    }

    private void beforeExecute(MessageBusConsumerLogEvent event, ReceivedMessage message) {
        // 收集消费者日志数据; a failure here never stops the handler.
        try {
            final String messageText = message.getContent();
            event.setMessageText(messageText);
            // Size in UTF-8 bytes, so {"a":1} gives 7. A null content throws here after
            // messageText was set, and the fields below stay unset.
            event.setMessageTextSize(messageText.getBytes(StandardCharsets.UTF_8).length);
            event.setBusinessNo((String) message.getProperties().get("businessNo"));
            event.setMessageProperties(JSON.toJSONString(message.getProperties()));
        } catch (Throwable throwable) {
            event.setMessage("收集MessageBusConsumer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }
}
