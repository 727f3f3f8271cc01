/*
 * Records each SQS send as an SqsProducerLogEvent through three callbacks. beforeCall fills the
 * store, trace, parent trace, tenant and limit size, then reads the queue name, body, UTF-8 size
 * and JSON attributes from the SqsData first argument. afterCall reads the returned Result to set
 * the message id or mark a failure, then sends the event. onException attaches the throwable and
 * sends. Events of any other type are passed over, and afterCall always returns the result
 * unchanged.
 */
package com.calnelor.xlog.sqs.model.impl;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.SqsProducerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogSqsSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xplat.aws.SqsData;

import java.nio.charset.StandardCharsets;

import net.wicp.tams.common.Result;

/**
 * Listens on SqsService.sendRequestMsg(SqsData, config), through which every send overload goes.
 */
public class SqsProducerListenerImpl extends MethodEventListener {

    private final LogSender logSender;
    private final String storeName;
    /**
     * May be null; then the event's limit size is left unset.
     */
    private final XlogSqsSettings xlogSqsSettings;

    public SqsProducerListenerImpl(LogSender logSender, String storeName, XlogSqsSettings xlogSqsSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogSqsSettings = xlogSqsSettings;
    }

    @Override
    public void beforeCall(Object target, LogEvent logEvent, Object[] args) {
        if (!(logEvent instanceof SqsProducerLogEvent)) {
            return;
        }
        SqsProducerLogEvent event = (SqsProducerLogEvent) logEvent;
        event.setStoreName(storeName);
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setTenantInfo(LogContext.getTenantInfo());
        if (xlogSqsSettings != null) {
            event.setLimitSize(xlogSqsSettings.getLimitSize());
        }
        try {
            // A first argument of another type, or a null body, ends in the catch below; fields
            // after the failing step stay unset.
            SqsData sqsData = (SqsData) args[0];
            event.setName(sqsData.getQueueName());
            String messageText = sqsData.getBody();
            event.setMessageText(messageText);
            // Size is in UTF-8 bytes, not characters.
            event.setMessageTextSize(messageText.getBytes(StandardCharsets.UTF_8).length);
            event.setMessageProperties(JSON.toJSONString(sqsData.getAttributes()));
        } catch (Throwable throwable) {
            // Collection errors are only recorded; the send itself still runs.
            event.setMessage("[Before]收集SQS日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }

    @Override
    public Object afterCall(Object target, LogEvent logEvent, Object[] args, Object result) {
        if (!(logEvent instanceof SqsProducerLogEvent)) {
            return result;
        }
        SqsProducerLogEvent event = (SqsProducerLogEvent) logEvent;
        try {
            // A result that is not a Result fails this cast and is only noted in the message; the
            // event is still sent below.
            Result sqsPutResponse = (Result) result;
            // On success the result's message carries the message id.
            if (sqsPutResponse.isSuc()) {
                event.setMessageId(sqsPutResponse.getMessage());
            } else {
                // On success the flag is not touched here, so it keeps whatever the event held.
                event.setSuccessful(false);
                event.setMessage(sqsPutResponse.getMessage());
            }
        } catch (Throwable throwable) {
            event.setMessage("[After]收集SQS日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
        // Sending sits outside the try, so each afterCall sends its event whatever happened above.
        logSender.send(event);
        return result;
    }

    @Override
    public void onException(Object target, LogEvent logEvent, Throwable ex) {
        if (!(logEvent instanceof SqsProducerLogEvent)) {
            return;
        }
        logEvent.setThrowable(ex);
        logSender.send(logEvent);
    }
}
