/*
 * Enriches RabbitMQ producer log events around a send call and hands them to a LogSender.
 * beforeCall stamps store, trace, parent trace and tenant data from LogContext. It then reads the
 * exchange, routing key and Message from argument positions 1 to 3 and tags the outgoing message
 * with a message id and an X-Trace-Id header. afterCall sends the event on normal return, and
 * onException sends it with the throwable attached. shouldSkip suppresses logging when the
 * "exchange:routingKey" name is listed in the producer black names.
 */
package com.calnelor.xlog.springboot.rabbitmq.model;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.RabbitMqProducerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRabbitMqProducerSettings;
import com.calnelor.xlog.core.model.setting.XlogRabbitMqSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

/**
 * @Description: Xlog日志扩展点监听器实现类之RabbitMq-Producer
 */
public class XlogRabbitMqProducerListenerImpl extends MethodEventListener {

    private final static Logger log = LoggerFactory.getLogger(XlogRabbitMqProducerListenerImpl.class);

    private final LogSender logSender;

    private final String storeName;

    private final XlogRabbitMqSettings xlogRabbitMqSettings;

    /**
     * xlogRabbitMqSettings may be null; shouldSkip then treats every send as not skipped.
     */
    public XlogRabbitMqProducerListenerImpl(LogSender logSender, String storeName, XlogRabbitMqSettings xlogRabbitMqSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogRabbitMqSettings = xlogRabbitMqSettings;
    }

    @Override
    public void beforeCall(Object thiz, LogEvent event, Object[] args) {
        if (!(event instanceof RabbitMqProducerLogEvent)) {
            return;
        }
        RabbitMqProducerLogEvent logEvent = (RabbitMqProducerLogEvent) event;
        String traceId = LogContext.getTraceId();
        logEvent.setStoreName(storeName);
        logEvent.setTraceId(traceId);
        logEvent.setParentTraceId(LogContext.getParentTraceId());
        logEvent.setTenantInfo(LogContext.getTenantInfo());
        // Positions 1, 2 and 3 of args must hold the exchange, routing key and Message; a
        // different signature ends up in the catch below.
        try {
            /**
             * /**
             * 	 * Send a message.
             * 	 * @param exchange the exchange.
             * 	 * @param routingKey the routing key.
             * 	 * @param message a message.
             */
            String exchange = (String) args[1];
            String routingKey = (String) args[2];
            Message message = (Message) args[3];

            // 设置tranceId
            MessageProperties messageProperties = message.getMessageProperties();
            // A non-blank existing message id is kept; otherwise the trace id becomes the message
            // id, so the broker message and the log event share one id.
            String messageId = StringUtils.defaultIfBlank(messageProperties.getMessageId(), traceId);
            messageProperties.setMessageId(messageId);
            messageProperties.setHeader("X-Trace-Id", traceId);

            // A leading colon is stripped for the default exchange, e.g. exchange "" and routing
            // key "orders" give ":orders", then "orders".
            logEvent.setName(String.format("%s:%s", exchange, routingKey).replaceFirst("^:", ""));
            logEvent.setMessageId(messageId);
            logEvent.setMessageProperties(JSON.toJSONString(messageProperties.getHeaders()));

            byte[] body = message.getBody();
            // A null body leaves the text and size unset.
            if (body != null) {
                logEvent.setMessageText(new String(body, StandardCharsets.UTF_8));
                // Size counts bytes, not characters, so multi-byte UTF-8 text gives a larger value
                // than the string length.
                logEvent.setMessageTextSize(body.length);
            }
            logEvent.setExchange(exchange);
            logEvent.setRoutingKey(routingKey);
        } catch (Throwable t) {
            // Collection errors are kept on the event as a warning instead of thrown, so the
            // wrapped send still runs and the event is still sent later.
            logEvent.setWarnMessage("[Before]收集RabbitMqProducer日志异常: " + ExceptionUtil.toDesc(t));
        }
    }

    @Override
    public Object afterCall(Object thiz, LogEvent event, Object[] args, Object result) {
        if (!(event instanceof RabbitMqProducerLogEvent)) {
            return result;
        }
        RabbitMqProducerLogEvent logEvent = (RabbitMqProducerLogEvent) event;
        // Sending happens only on normal return; a failed call is sent from onException instead.
        logSender.send(logEvent);
        return result;
    }

    @Override
    public void onException(Object thiz, LogEvent event, Throwable ex) {
        if (!(event instanceof RabbitMqProducerLogEvent)) {
            return;
        }
        RabbitMqProducerLogEvent logEvent = (RabbitMqProducerLogEvent) event;
        logEvent.setThrowable(ex);
        logSender.send(logEvent);
    }

    @Override
    public boolean shouldSkip(Object thiz, Object[] args) {
        try {
            String exchange = (String) args[1];
            String routingKey = (String) args[2];

            // Built the same way as the event name in beforeCall, so black names must use that
            // form.
            String itemName = String.format("%s:%s", exchange, routingKey).replaceFirst("^:", "");
            // A missing settings object, producer section or black-name list at any level yields
            // false.
            return Optional.ofNullable(xlogRabbitMqSettings)
                           .map(XlogRabbitMqSettings::getProducer)
                           .map(XlogRabbitMqProducerSettings::getBlackNames)
                           .map(blackNames -> blackNames.contains(itemName))
                           .orElse(false);
        } catch (Throwable t) {
            // Errors are logged and the call falls through to false, so logging still happens.
            log.warn("[shouldSkip]RabbitMqProducer判断是否需要跳过日志时异常: " + ExceptionUtil.toDesc(t), t);
        }
        return false;
    }

}
