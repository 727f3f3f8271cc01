/*
 * Builds one producer log event per RabbitMQ publish and stamps the outgoing message with the
 * current trace id. beforeSend reads the exchange, routing key and Message from args positions 1
 * to 3 and sets the message id and the X-Trace-Id header, which the consumer listener reads, to
 * the trace id. It then parks the event in a thread-local until afterSend or onException on the
 * same thread sends it. LogContext is only read here; starting and clearing it is left to the
 * caller.
 */
package com.calnelor.xlog.springboot.rabbitmq.model;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.RabbitMqProducerLogEvent;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

public class XlogRabbitMqProducerListener {

    private static ThreadLocal<RabbitMqProducerLogEvent> cache = new ThreadLocal<>();

    private final LogSender logSender;

    private final String storeName;

    public XlogRabbitMqProducerListener(LogSender logSender, String storeName) {
        this.logSender = logSender;
        this.storeName = storeName;
    }

    public void beforeSend(Object[] args) {
        String traceId = LogContext.getTraceId();

        RabbitMqProducerLogEvent rabbitMqProducerLogEvent = new RabbitMqProducerLogEvent();
        cache.set(rabbitMqProducerLogEvent);
        rabbitMqProducerLogEvent.setStoreName(storeName);

        rabbitMqProducerLogEvent.setTraceId(traceId);

        try {
            String exchange = (String) args[1];
            String routingKey = (String) args[2];
            Message message = (Message) args[3];
            MessageProperties messageProperties = message.getMessageProperties();

            // Joins exchange and routing key with a colon and drops a leading colon: exchange ""
            // and key "orders" give ":orders", then "orders".
            rabbitMqProducerLogEvent.setName(String.format("%s:%s", exchange, routingKey).replaceFirst("^:", ""));
            // The header is set before the headers are serialised below, so the logged properties
            // include X-Trace-Id.
            messageProperties.setMessageId(traceId);
            messageProperties.setHeader("X-Trace-Id", traceId);

            rabbitMqProducerLogEvent.setMessageId(traceId);
            rabbitMqProducerLogEvent.setMessageProperties(JSON.toJSONString(messageProperties.getHeaders()));

            byte[] messageBody = message.getBody();
            if (messageBody != null) {
                rabbitMqProducerLogEvent.setMessageText(new String(messageBody, StandardCharsets.UTF_8));
                rabbitMqProducerLogEvent.setMessageTextSize(messageBody.length);
            }

            rabbitMqProducerLogEvent.setExchange(exchange);
            rabbitMqProducerLogEvent.setRoutingKey(routingKey);
        } catch (Throwable e) {
            rabbitMqProducerLogEvent.setMessage("收集RabbitMqProducer日志异常: " + ExceptionUtil.toDesc(e));
        }
    }

    public void afterSend(Object[] args) {
        RabbitMqProducerLogEvent rabbitMqProducerLogEvent = cache.get();
        cache.remove();

        // Unlike the consumer listener, no LogContext points are added and the context is not
        // cleared.
        logSender.send(rabbitMqProducerLogEvent);
    }

    public void onException(Exception e) {
        RabbitMqProducerLogEvent rabbitMqProducerLogEvent = cache.get();
        cache.remove();

        rabbitMqProducerLogEvent.setThrowable(e);
        logSender.send(rabbitMqProducerLogEvent);
    }

}
