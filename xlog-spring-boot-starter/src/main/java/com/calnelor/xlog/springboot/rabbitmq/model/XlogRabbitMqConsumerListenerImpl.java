/*
 * Fills and sends one RabbitMqConsumerLogEvent per message handled by
 * MessagingMessageListenerAdapter.onMessage, through the before, after and exception callbacks of
 * the rewritten method. beforeCall starts a fresh LogContext, adopts the producer's trace id and
 * copies the message details. afterCall or onException then sends the event and clears the
 * context, so beforeCall must run before either of them. Events of any other type are ignored.
 */
package com.calnelor.xlog.springboot.rabbitmq.model;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.RabbitMqConsumerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRabbitMqSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

/**
 * @Description: Xlog日志扩展点监听器实现类之RabbitMq-Consumer (MessagingMessageListenerAdapter.onMessage)
 */
public class XlogRabbitMqConsumerListenerImpl extends MethodEventListener {

    private final LogSender logSender;

    private final String storeName;

    private final XlogRabbitMqSettings xlogRabbitMqSettings;

    public XlogRabbitMqConsumerListenerImpl(LogSender logSender, String storeName, XlogRabbitMqSettings xlogRabbitMqSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogRabbitMqSettings = xlogRabbitMqSettings;
    }

    @Override
    public void beforeCall(Object thiz, LogEvent event, Object[] args) {
        // Any other event type passes untouched; afterCall and onException use the same guard.
        if (!(event instanceof RabbitMqConsumerLogEvent)) {
            return;
        }
        RabbitMqConsumerLogEvent logEvent = (RabbitMqConsumerLogEvent) event;
        // Each consumed message starts a trace; the producer's X-Trace-Id, when present, is
        // taken over so that send and consumption share one trace.
        LogContext.init();
        logEvent.setStoreName(storeName);
        try {
            // onMessage(Message amqpMessage, Channel channel)
            Message message = (Message) args[0];
            // A null or non-Message argument throws here and lands in the catch, so the event
            // still goes out, with a warning instead of message details.
            MessageProperties messageProperties = message.getMessageProperties();
            Map<String, Object> headers = messageProperties.getHeaders();
            // A missing or non-String X-Trace-Id keeps the id that LogContext.init created.
            if (headers.get("X-Trace-Id") instanceof String) {
                LogContext.setTraceId((String) headers.get("X-Trace-Id"));
            }
            logEvent.setName(messageProperties.getConsumerQueue());
            logEvent.setMessageId(messageProperties.getMessageId());
            // The headers are stored as their JSON text.
            logEvent.setMessageProperties(JSON.toJSONString(headers));

            byte[] body = message.getBody();
            // The body is decoded as UTF-8, and the size is the byte count.
            if (body != null) {
                logEvent.setMessageText(new String(body, StandardCharsets.UTF_8));
                logEvent.setMessageTextSize(body.length);
            }
        } catch (Throwable t) {
            logEvent.setWarnMessage("[Before]收集RabbitMqConsumer日志异常: " + ExceptionUtil.toDesc(t));
        }
        // This is set after the try so the event carries a trace id even when collection failed
        // part way.
        logEvent.setTraceId(LogContext.getTraceId());
    }

    @Override
    public Object afterCall(Object thiz, LogEvent event, Object[] args, Object result) {
        if (!(event instanceof RabbitMqConsumerLogEvent)) {
            return result;
        }
        // The listener's return value is handed back unchanged.
        send(event);
        return result;
    }

    @Override
    public void onException(Object thiz, LogEvent event, Throwable ex) {
        if (!(event instanceof RabbitMqConsumerLogEvent)) {
            return;
        }
        // A failed consumption is still logged, with the throwable attached.
        event.setThrowable(ex);
        send(event);
    }

    /**
     * Points the listener added go with the event; the context is then cleared for the next
     * message on this container thread.
     */
    private void send(LogEvent event) {
        event.fetchContext();
        logSender.send(event);
        LogContext.clear();
    }

}
