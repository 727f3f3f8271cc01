/*
 * Builds one consumer log event per received RabbitMQ message and sends it through LogSender.
 * beforeSend starts a fresh LogContext, adopts the X-Trace-Id header as trace id and keeps the
 * event in a thread-local. afterSend or onException, which must follow on the same thread, takes
 * the event back, adds the LogContext points to ext, sends it and clears the context.
 */
package com.calnelor.xlog.springboot.rabbitmq.model;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.RabbitMqConsumerLogEvent;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

public class XlogRabbitMqConsumerListener {

    /**
     * Static, so all instances on a thread share one slot; it is removed on read, so a pooled
     * thread carries no event into its next message.
     */
    private static ThreadLocal<RabbitMqConsumerLogEvent> cache = new ThreadLocal<>();

    private final LogSender logSender;

    private final String storeName;

    public XlogRabbitMqConsumerListener(LogSender logSender, String storeName) {
        this.logSender = logSender;
        this.storeName = storeName;
    }

    public void beforeSend(Object[] args) {
        LogContext.init();
        RabbitMqConsumerLogEvent rabbitMqConsumerLogEvent = new RabbitMqConsumerLogEvent();
        // Stored before the try block, so afterSend still finds the event when reading the message
        // fails.
        cache.set(rabbitMqConsumerLogEvent);
        rabbitMqConsumerLogEvent.setStoreName(storeName);
        try {
            Message message = (Message) args[0];
            MessageProperties messageProperties = message.getMessageProperties();
            Map<String, Object> headers = messageProperties.getHeaders();
            if (headers.containsKey("X-Trace-Id")) {
                // Without the header, the event takes whatever trace id LogContext holds after
                // init.
                LogContext.setTraceId((String) headers.get("X-Trace-Id"));
            }
            rabbitMqConsumerLogEvent.setTraceId(LogContext.getTraceId());
            rabbitMqConsumerLogEvent.setName(messageProperties.getConsumerQueue());
            rabbitMqConsumerLogEvent.setMessageId(messageProperties.getMessageId());
            rabbitMqConsumerLogEvent.setMessageProperties(JSON.toJSONString(headers));

            byte[] messageBody = message.getBody();
            if (messageBody != null) {
                // The size counts bytes, not characters: a body "é" in UTF-8 gives text of length
                // 1 and a size of 2.
                rabbitMqConsumerLogEvent.setMessageText(new String(messageBody, StandardCharsets.UTF_8));
                rabbitMqConsumerLogEvent.setMessageTextSize(messageBody.length);
            }
        } catch (Throwable e) {
            // Collection errors are recorded on the event instead of thrown, and the partial event
            // is still sent later.
            rabbitMqConsumerLogEvent.setMessage("收集RabbitMqConsumer日志异常: " + ExceptionUtil.toDesc(e));
        }
    }

    public void afterSend(Object[] args) {
        RabbitMqConsumerLogEvent rabbitMqConsumerLogEvent = cache.get();
        cache.remove();

        rabbitMqConsumerLogEvent.getExt().putAll(LogContext.getAllPoint());
        logSender.send(rabbitMqConsumerLogEvent);
        LogContext.clear();
    }

    public void onException(Exception e) {
        RabbitMqConsumerLogEvent rabbitMqConsumerLogEvent = cache.get();
        cache.remove();

        rabbitMqConsumerLogEvent.setThrowable(e);
        rabbitMqConsumerLogEvent.getExt().putAll(LogContext.getAllPoint());
        logSender.send(rabbitMqConsumerLogEvent);
        LogContext.clear();
    }

}
