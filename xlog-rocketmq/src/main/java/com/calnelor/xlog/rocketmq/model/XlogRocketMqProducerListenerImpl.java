/*
 * Records one log event per send passing through the RocketMQ producer's sendKernelImpl.
 * shouldSkip admits only DefaultMQProducerImpl targets whose first three arguments are a Message,
 * a MessageQueue and a CommunicationMode. beforeCall fills the event from those arguments and the
 * current LogContext, then afterCall adds the send status and sends the event; onException instead
 * attaches the thrown error and sends it. This listener reads the thread's existing LogContext and
 * never initialises or clears it. Collection errors are stored as warning text, so the send itself
 * is unaffected.
 */
package com.calnelor.xlog.rocketmq.model;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.RocketMqProducerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRocketMqProducerSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;
import com.xfrcpls.xcomponent.xrmq.domain.model.BaseRmqMessage;
import com.xfrcpls.xcomponent.xrmq.domain.model.DelayLevel;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.rocketmq.client.impl.CommunicationMode;
import org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;

/**
 * Desc: rocket生产者实现
 */
public class XlogRocketMqProducerListenerImpl extends MethodEventListener {

    private final LogSender logSender;
    private final String storeName;
    private final XlogRocketMqProducerSettings xlogRocketMqProducerSettings;

    public XlogRocketMqProducerListenerImpl(final LogSender logSender, final String storeName,
                                            final XlogRocketMqProducerSettings xlogRocketMqProducerSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogRocketMqProducerSettings = xlogRocketMqProducerSettings;
    }

    @Override
    public void beforeCall(Object target, LogEvent logEvent, Object[] argValues) {
        if (!(logEvent instanceof RocketMqProducerLogEvent)) {
            return;
        }
        // These casts sit outside the try, so they rely on the argument types that checkArgs
        // verifies; a mismatch would throw out of beforeCall.
        final Message message = (Message) argValues[0];
        final MessageQueue queue = (MessageQueue) argValues[1];
        final CommunicationMode mode = (CommunicationMode) argValues[2];
        final RocketMqProducerLogEvent event = (RocketMqProducerLogEvent) logEvent;

        // Trace and tenant data are set before the try, so they survive a body that fails to
        // parse.
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setStoreName(storeName);
        event.setTenantInfo(LogContext.getTenantInfo());

        try {

            final String queueName = message.getTopic();
            final int delayTimeLevel = message.getDelayTimeLevel();
            // A parse failure skips every field below and leaves only the warning.
            final BaseRmqMessage baseRmqMessage = JSON.parseObject(message.getBody(), BaseRmqMessage.class);
            final Map<String, String> properties = baseRmqMessage.getProperties();
            event.setName(queueName);

            event.setTags(message.getTags());
            event.setKeys(message.getKeys());
            // mode comes from argValues[2] and is recorded by name, for example SYNC, ASYNC or
            // ONEWAY.
            event.setMode(mode.name());
            event.setMessageProperties(JSON.toJSONString(properties));

            // A negative level, or one at or beyond NAMES.length, leaves the delay unset.
            if (delayTimeLevel < DelayLevel.NAMES.length && delayTimeLevel >= 0) {
                event.setDelayLevel(String.format("%s[%d]", DelayLevel.NAMES[delayTimeLevel], delayTimeLevel));
            }
            event.setMessageText(baseRmqMessage.getBody());
            // Same size rule as the consumer: the byte count up to 1,048,576 characters, the
            // character count above that. For example, a 2,000,000-character body is recorded as
            // 2000000.
            if (baseRmqMessage.getBody().length() <= 1024 * 1024) {
                event.setMessageTextSize(baseRmqMessage.getBody().getBytes(StandardCharsets.UTF_8).length);
            } else {
                event.setMessageTextSize(baseRmqMessage.getBody().length());
            }
            event.setMessageProperties(JSON.toJSONString(properties));
            // Records the target queue as broker name plus queue id; for example, broker-a with
            // queue 3 gives "broker-a[3]".
            event.setConsumeQueue(String.format("%s[%d]", queue.getBrokerName(), queue.getQueueId()));

        } catch (Throwable throwable) {
            event.setWarnMessage("[Before]收集RocketMqProducer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }

    @Override
    public Object afterCall(Object target, LogEvent logEvent, Object[] argValues, Object result) {
        if (!(logEvent instanceof RocketMqProducerLogEvent)) {
            return result;
        }
        final RocketMqProducerLogEvent event = (RocketMqProducerLogEvent) logEvent;
        try {
            // A null result throws here and is kept as a warning, and the event is still sent
            // below.
            final SendStatus sendStatus = ((SendResult) result).getSendStatus();
            event.setSendStatus(sendStatus.name());
            // Any status other than SEND_OK, such as a flush or slave timeout, marks the event
            // failed.
            if (sendStatus != SendStatus.SEND_OK) {
                event.setSuccessful(false);
            }
        } catch (Throwable throwable) {
            event.setWarnMessage("[After]收集RocketMqProducer日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }

        // The send sits outside the try, so a failed status read still produces a log entry.
        logSender.send(event);

        return result;
    }

    @Override
    public void onException(Object target, LogEvent logEvent, Throwable ex) {
        if (!(logEvent instanceof RocketMqProducerLogEvent)) {
            return;
        }
        final RocketMqProducerLogEvent event = (RocketMqProducerLogEvent) logEvent;
        // No send status is set on this path; the event goes out with whatever beforeCall
        // collected plus the error.
        event.setThrowable(ex);
        logSender.send(event);
    }

    @Override
    public boolean shouldSkip(Object target, Object[] argValues) {
        // Only the producer implementation is recorded; any other target is skipped.
        if (!(target instanceof DefaultMQProducerImpl)) {
            return true;
        }

        if (!checkArgs(argValues)) {
            return true;
        }

        return false;
    }

    /**
     * At least three arguments are required because beforeCall reads indexes 0 to 2.
     */
    private boolean checkArgs(Object[] argValues) {
        return argValues.length >= 3
                && argValues[0] instanceof Message
                && argValues[1] instanceof MessageQueue
                && argValues[2] instanceof CommunicationMode;
    }
}
