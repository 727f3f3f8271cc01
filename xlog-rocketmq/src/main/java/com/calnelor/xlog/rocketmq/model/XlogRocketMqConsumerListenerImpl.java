/*
 * Records one log event per batch delivered to the Spring RocketMQ concurrent listener. shouldSkip
 * admits only calls on the nested listener class that carry a non-empty message list. beforeCall
 * then starts a LogContext and fills the event from the first message. afterCall adds the consume
 * status and any exception kept in ExceptionContext, and either afterCall or onException sends the
 * event and clears the context. Errors while collecting data become warning text on the event
 * instead of propagating into message consumption.
 */
package com.calnelor.xlog.rocketmq.model;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.RocketMqConsumerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRocketMqConsumerSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;
import com.xfrcpls.xcomponent.xrmq.domain.model.BaseRmqMessage;
import com.xfrcpls.xcomponent.xrmq.domain.model.DelayLevel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer;
import org.apache.rocketmq.spring.support.ExceptionContext;

/**
 * Desc: rocket消费者实现
 */
public class XlogRocketMqConsumerListenerImpl extends MethodEventListener {

    private final LogSender logSender;
    private final String storeName;
    private final XlogRocketMqConsumerSettings xlogRocketMqConsumerSettings;

    public XlogRocketMqConsumerListenerImpl(final LogSender logSender, final String storeName,
                                            final XlogRocketMqConsumerSettings xlogRocketMqConsumerSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogRocketMqConsumerSettings = xlogRocketMqConsumerSettings;
    }

    @Override
    public void beforeCall(Object target, LogEvent logEvent, Object[] argValues) {
        if (!(logEvent instanceof RocketMqConsumerLogEvent)) {
            return;
        }
        // Initialised before anything can fail, so the trace ids read below exist; afterCall or
        // onException clears it again.
        LogContext.init();
        final RocketMqConsumerLogEvent event = (RocketMqConsumerLogEvent) logEvent;
        try {
            // 消息数组，默认只取第一条
            final MessageExt message = ((List<MessageExt>) argValues[0]).get(0);
            event.setTraceId(LogContext.getTraceId());
            event.setParentTraceId(LogContext.getParentTraceId());
            event.setStoreName(storeName);
            event.setTenantInfo(LogContext.getTenantInfo());
            final int delayTimeLevel = message.getDelayTimeLevel();

            // The body is read as BaseRmqMessage JSON. If parsing fails, the catch records a
            // warning and every field from here on stays unset.
            final BaseRmqMessage baseRmqMessage = JSON.parseObject(message.getBody(), BaseRmqMessage.class);
            final Map<String, String> properties = baseRmqMessage.getProperties();
            event.setName(message.getTopic());
            event.setTags(message.getTags());
            event.setKeys(message.getKeys());
            event.setMessageProperties(JSON.toJSONString(properties));

            // The range check keeps an out-of-range level from indexing past NAMES. For example,
            // level 0 yields the first name followed by "[0]".
            if (delayTimeLevel < DelayLevel.NAMES.length && delayTimeLevel >= 0) {
                event.setDelayLevel(String.format("%s[%d]", DelayLevel.NAMES[delayTimeLevel], delayTimeLevel));
            }
            event.setReconsumeTimes(message.getReconsumeTimes());
            event.setMessageId(message.getMsgId());
            event.setConsumeQueue(String.format("%s[%d]", message.getBrokerName(), message.getQueueId()));
            event.setMessageText(baseRmqMessage.getBody());
            // Up to 1,048,576 characters the size is the UTF-8 byte count; for example, a
            // two-character CJK body gives 6. Longer bodies record the character count, which
            // avoids encoding the whole string.
            if (baseRmqMessage.getBody().length() <= 1024 * 1024) {
                event.setMessageTextSize(baseRmqMessage.getBody().getBytes(StandardCharsets.UTF_8).length);
            } else {
                event.setMessageTextSize(baseRmqMessage.getBody().length());
            }
        } catch (Throwable throwable) {
            event.setWarnMessage("[Before]收集RocketMqConsumer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }

    @Override
    public Object afterCall(Object target, LogEvent logEvent, Object[] argValues, Object result) {
        if (!(logEvent instanceof RocketMqConsumerLogEvent)) {
            return result;
        }
        final RocketMqConsumerLogEvent event = (RocketMqConsumerLogEvent) logEvent;
        try {
            // A null result throws at name() and a result of another type throws at the cast. Both
            // become a warning rather than escaping into the consumer.
            final ConsumeConcurrentlyStatus theResult = (ConsumeConcurrentlyStatus) result;
            event.setConsumeStatus(theResult.name());
            if (theResult != ConsumeConcurrentlyStatus.CONSUME_SUCCESS) {
                event.setSuccessful(false);
                // Reads what the patched handleMessage stored, linking the non-success status to
                // the handler's exception.
                event.setThrowable(ExceptionContext.getException());
            }
        } catch (Throwable throwable) {
            event.setWarnMessage("[After]收集RocketMqConsumer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        } finally {
            event.fetchContext();
            logSender.send(event);
            LogContext.clear();
        }

        return result;
    }

    @Override
    public void onException(Object target, LogEvent logEvent, Throwable ex) {
        if (!(logEvent instanceof RocketMqConsumerLogEvent)) {
            return;
        }
        final RocketMqConsumerLogEvent event = (RocketMqConsumerLogEvent) logEvent;
        // On this path the consumeMessage call itself threw, so this branch does the batch's only
        // send and clear.
        event.setThrowable(ex);
        event.fetchContext();
        logSender.send(event);
        LogContext.clear();
    }

    @Override
    public boolean shouldSkip(Object target, Object[] argValues) {
        // Only the nested concurrent listener is recorded; any other target reaching this hook is
        // skipped.
        if (!(target instanceof DefaultRocketMQListenerContainer.DefaultMessageListenerConcurrently)) {
            return true;
        }

        if (!checkArgs(argValues)) {
            return true;
        }

        return false;
    }

    /**
     * Checks exactly the shape beforeCall casts: at least one argument, a non-empty List, and a
     * MessageExt as its first element.
     */
    private boolean checkArgs(Object[] argValues) {
        return argValues.length >= 1
                && argValues[0] instanceof List
                && !((List<MessageExt>) argValues[0]).isEmpty()
                && ((List<MessageExt>) argValues[0]).get(0) instanceof MessageExt;
    }
}
