/*
 * Wraps one delivery of an SQS message to a listener in a fresh trace and records it as one
 * SqsConsumerLogEvent. intercept starts a new LogContext and fills the event's queue, message id
 * and store. beforeExecute then copies the body, its UTF-8 byte size and the attributes as JSON.
 * Next, the listener runs, and its Boolean result or its throwable is recorded. In finally the
 * event takes the context, is sent, and the context is cleared, so the thread leaves with no trace
 * id.
 */
package com.calnelor.xlog.sqs.model;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.SqsConsumerLogEvent;
import com.calnelor.xlog.core.utils.Callable;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xplat.aws.SqsData;

import java.nio.charset.StandardCharsets;

/**
 * Runs around a listener's cusListener: one SqsConsumerLogEvent per received message.
 */
public class SqsConsumerInterceptor {

    private final LogSender logSender;

    /**
     * Copied onto every event as its store name.
     */
    private final String storeName;

    public SqsConsumerInterceptor(LogSender logSender, String storeName) {
        this.logSender = logSender;
        this.storeName = storeName;
    }

    public Object intercept(SqsData sqsData, Callable<Object> next) throws Throwable {
        // Each received message starts its own trace.
        LogContext.init();
        SqsConsumerLogEvent event = new SqsConsumerLogEvent();
        event.setTraceId(LogContext.getTraceId());
        event.setName(sqsData.getQueueName());
        event.setMessageId(sqsData.getMessageId());
        event.setStoreName(storeName);
        beforeExecute(event, sqsData);

        try {
            Object result = next.call();
            // The listener's Boolean is its acknowledgement.
            if (result instanceof Boolean) {
                // A result that is not a Boolean leaves the success flag as the event had it, and
                // the result is still returned unchanged.
                event.setSuccessful((Boolean) result);
            }
            return result;
        } catch (Throwable throwable) {
            event.setThrowable(throwable);
            // The same throwable is rethrown, so the caller sees the listener's own failure after
            // it is recorded.
            throw throwable;
        } finally {
            event.fetchContext();
            logSender.send(event);
            // Clearing comes after sending, so the event already holds this message's trace.
            LogContext.clear();
        }
    }

    private void beforeExecute(SqsConsumerLogEvent event, SqsData sqsData) {
        try {
            String messageText = sqsData.getBody();
            event.setMessageText(messageText);
            event.setMessageTextSize(messageText.getBytes(StandardCharsets.UTF_8).length);
            event.setMessageProperties(JSON.toJSONString(sqsData.getAttributes()));
        } catch (Throwable throwable) {
            // A null body fails at getBytes, for example: the event keeps a null text, gets no
            // size and properties, and the listener still runs.
            event.setWarnMessage("收集SQS日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }
}
