/*
 * Records one log event per SQS send by wrapping the send call. The event gets the trace id, queue
 * name, store name, message text, size and properties before the call runs. After the call it gets
 * the message id, the failure message or the thrown exception. The finally block hands the event
 * to the LogSender whether the send succeeds, fails or throws.
 */
package com.calnelor.xlog.sqs.model;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.SqsProducerLogEvent;
import com.calnelor.xlog.core.utils.Callable;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;

import net.wicp.tams.common.Result;

public class SqsProducerInterceptor {

    private final LogSender logSender;

    private final String storeName;

    public SqsProducerInterceptor(LogSender logSender, String storeName) {
        this.logSender = logSender;
        this.storeName = storeName;
    }

    public Object intercept(SqsSendData sqsSendData, Callable<Object> next) throws Throwable {
        SqsProducerLogEvent sqsProducerLogEvent = new SqsProducerLogEvent();

        sqsProducerLogEvent.setTraceId(LogContext.getTraceId());
        sqsProducerLogEvent.setName(sqsSendData.getQueueName());
        sqsProducerLogEvent.setStoreName(storeName);

        beforeSend(sqsProducerLogEvent, sqsSendData);

        try {
            Object res = next.call();

            // Assumes the wrapped call returns a Result; any other type throws a
            // ClassCastException, which the catch below records and rethrows.
            Result sqsPutResponse = (Result) res;

            if (sqsPutResponse.isSuc()) {
                // On success the Result's message field holds the message id.
                sqsProducerLogEvent.setMessageId(sqsPutResponse.getMessage());
            } else {
                sqsProducerLogEvent.setSuccessful(false);
                sqsProducerLogEvent.setMessage(sqsPutResponse.getMessage());
            }

            return res;
        } catch (Throwable throwable) {
            sqsProducerLogEvent.setThrowable(throwable);
            // Rethrown unchanged after recording, so the caller still sees the original failure.
            throw throwable;
        } finally {
            logSender.send(sqsProducerLogEvent);
        }
    }

    /**
     * Text wins over bytes, and size is the UTF-8 byte count, so "é" counts 2. If both are null,
     * text and size stay unset.
     */
    private void beforeSend(SqsProducerLogEvent sqsProducerLogEvent, SqsSendData sendData) {
        try {
            String messageText = sendData.getMessageText();
            byte[] messageBytes = sendData.getMessageBytes();
            if (messageText != null) {
                sqsProducerLogEvent.setMessageText(messageText);
                sqsProducerLogEvent.setMessageTextSize(messageText.getBytes(StandardCharsets.UTF_8).length);
            } else if (messageBytes != null) {
                sqsProducerLogEvent.setMessageText("<byte data>");
                sqsProducerLogEvent.setMessageTextSize(messageBytes.length);
            }

            sqsProducerLogEvent.setMessageProperties(JSON.toJSONString(sendData.getProperties()));
        } catch (Throwable throwable) {
            // Any collection error becomes the event message instead of propagating, so logging
            // problems never block the send.
            sqsProducerLogEvent.setMessage("收集SQS日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }
}
