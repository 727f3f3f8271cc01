/*
 * Wraps the handling of one standalone message so that each consumed message, unless its name is
 * on the consumer black-name list, yields one consumer log event. intercept starts a thread-local
 * LogContext, fills the event from the message headers, identity and body, runs the supplied
 * callable, and records its outcome. It then sends the event through the LogSender and clears the
 * context in a finally block.
 */
package com.calnelor.xlog.standalone.model;

import com.alibaba.fastjson2.JSON;
import com.calnelor.apollo.janus.standalone.sdk.message.AckTuple;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.StandaloneConsumerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogStandaloneConsumerSettings;
import com.calnelor.xlog.core.model.setting.XlogStandaloneSettings;
import com.calnelor.xlog.core.utils.Callable;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

public class StandaloneConsumerInterceptor {
    private final LogSender logSender;
    private final String storeName;
    private final XlogStandaloneSettings xlogStandaloneSettings;

    public StandaloneConsumerInterceptor(LogSender logSender, String storeName, XlogStandaloneSettings xlogStandaloneSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogStandaloneSettings = xlogStandaloneSettings;
    }

    public Object intercept(StandaloneMessageData standaloneMessageData, Callable<Object> callable) throws Throwable {
        // Skipped messages run the callable directly, with no LogContext set up and no event sent.
        if (shouldSkip(standaloneMessageData.getName())) {
            return callable.call();
        }

        // Must precede the header read, because setParentTraceId and getTraceId work on this
        // context; the finally block clears it again.
        LogContext.init();
        StandaloneConsumerLogEvent event = new StandaloneConsumerLogEvent();
        Map headers = standaloneMessageData.getHeaders();
        if (headers != null) {
            try {
                // Continue the producer's trace when the message carries its trace id
                Object value = headers.get("X-Trace-Id");
                // A header value that is absent or not a String leaves the parent trace id unset.
                if (value instanceof String) {
                    LogContext.setParentTraceId((String) headers.get("X-Trace-Id"));
                }

            } catch (Exception e) {
                // A failure reading headers only adds a warning to the event; the message is still
                // processed and logged.
                event.setWarnMessage("反序列化Standalone消息的属性时异常！" + ExceptionUtil.toDesc(e));
            }
        }
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setMessageId(standaloneMessageData.getMessageId());
        event.setName(standaloneMessageData.getName());
        event.setStoreName(storeName);
        event.setSource(standaloneMessageData.getSource());
        Optional.ofNullable(xlogStandaloneSettings)
            .map(XlogStandaloneSettings::getConsumer)
            .ifPresent(s -> event.setLimitSize(s.getLimitSize()));
        beforeExecute(event, standaloneMessageData);

        try {
            Object result = callable.call();
            // Success comes from a Boolean result or a Boolean AckTuple status; any other result
            // leaves successful unset.
            if (result instanceof Boolean) {
                event.setSuccessful((Boolean) result);
            } else if (result instanceof AckTuple) {
                final Object status = ((AckTuple) result).getStatus();
                if (status instanceof Boolean) {
                    event.setSuccessful((Boolean) status);
                }
            }
            return result;
        } catch (Throwable e) {
            event.setThrowable(e);
            // Rethrown after recording, so the caller still sees the original failure.
            throw e;
        } finally {
            // Runs on both success and failure, so each non-skipped message sends exactly one
            // event.
            event.fetchContext();
            logSender.send(event);
            LogContext.clear();
        }
    }

    private void beforeExecute(StandaloneConsumerLogEvent event, StandaloneMessageData standaloneMessageData) {
        try {
            event.setMessageText(standaloneMessageData.getMessageBody());
            // Counts UTF-8 bytes, not chars: "héllo" gives 6, not 5. A null body throws here and
            // becomes the warning below.
            event.setMessageTextSize(standaloneMessageData.getMessageBody().getBytes(StandardCharsets.UTF_8).length);
            event.setMessageProperties(JSON.toJSONString(standaloneMessageData.getHeaders()));
        } catch (Throwable throwable) {
            event.setWarnMessage("收集Standalone日志数据异常: " + ExceptionUtil.toDesc(throwable));
        }
    }

    /**
     * Returns false when the settings, the consumer section or the name list is missing, so
     * messages are logged by default.
     */
    private boolean shouldSkip(String name) {
        return Optional.ofNullable(xlogStandaloneSettings)
            .map(XlogStandaloneSettings::getConsumer)
            .map(XlogStandaloneConsumerSettings::getBlackNames)
            .map(names -> names.contains(name))
            .orElse(false);
    }
}
