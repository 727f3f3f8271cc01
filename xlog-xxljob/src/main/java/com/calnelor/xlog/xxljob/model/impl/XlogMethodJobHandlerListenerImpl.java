/*
 * Turns XXL-Job handler invocations into XxlJobLogEvent records sent through the LogSender.
 * beforeCall initializes the log context and fills the type, trace id, job name, store name and
 * request data; afterCall adds the serialized result and sends the event; onException attaches the
 * throwable and sends it. Other event types pass through untouched. Job names come from reflection
 * and are cached in a static map shared by every listener instance.
 */
package com.calnelor.xlog.xxljob.model.impl;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.XxlJobLogEvent;
import com.calnelor.xlog.core.model.setting.XlogXxlJobSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;
import com.xxl.job.core.handler.annotation.XxlJob;
import com.xxl.job.core.handler.impl.MethodJobHandler;
import lombok.SneakyThrows;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class XlogMethodJobHandlerListenerImpl extends MethodEventListener {

    private final LogSender logSender;

    private final String storeName;

    private final XlogXxlJobSettings settings;

    /**
     * Keyed by handler instance, so each handler is reflected on at most once for the life of the
     * class.
     */
    private static final Map<Object, String> JOB_NAME_CACHE = new ConcurrentHashMap<>();

    public XlogMethodJobHandlerListenerImpl(final LogSender logSender, final String storeName, final XlogXxlJobSettings settings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.settings = settings;
    }

    @Override
    public void beforeCall(final Object target, final LogEvent logEvent, final Object[] args) {
        if (!(logEvent instanceof XxlJobLogEvent)) {
            return;
        }
        // Runs before getTraceId below, which reads from the context set up here.
        LogContext.init();
        final XxlJobLogEvent event = (XxlJobLogEvent) logEvent;
        event.setType("XxlJob");

        try {
            event.setTraceId(LogContext.getTraceId());

            if (target instanceof MethodJobHandler) {
                event.setName(calcJobName((MethodJobHandler) target));
            }

            event.setStoreName(storeName);

            String requestText = null;
            // Only a String first argument counts as request text; otherwise text and size stay
            // unset.
            if (args.length > 0 && args[0] instanceof String) {
                requestText = (String) args[0];
            }

            // Null settings means text is kept; the byte size is recorded even when text is
            // ignored, e.g. "é" gives 2 bytes.
            final Boolean isIgnoreRequestText = Optional.ofNullable(settings).map(XlogXxlJobSettings::isIgnoreRequestText).orElse(false);
            if (!isIgnoreRequestText) {
                event.setRequestText(requestText);
            }
            if (requestText != null) {
                event.setRequestSize(requestText.getBytes(StandardCharsets.UTF_8).length);
            }
        } catch (Throwable ex) {
            event.setMessage(String.format("[Before]收集XxlJob日志数据异常: %s", ExceptionUtil.toDesc(ex)));
        }
    }

    @Override
    public Object afterCall(final Object target, final LogEvent logEvent, final Object[] args, final Object result) {
        if (!(logEvent instanceof XxlJobLogEvent)) {
            return result;
        }
        final XxlJobLogEvent event = (XxlJobLogEvent) logEvent;

        try {
            // The finally block still runs on this return, so the event is sent without response
            // fields.
            if (result == null) {
                return result;
            }
            // A String result is JSON-quoted, so "ok" becomes "\"ok\"" and counts as 4 bytes.
            final String responseText = JSON.toJSONString(result);
            final Boolean isIgnoreResponseText = Optional.ofNullable(settings).map(XlogXxlJobSettings::isIgnoreResponseText).orElse(false);
            if (!isIgnoreResponseText) {
                event.setResponseText(responseText);
            }
            event.setResponseSize(responseText.getBytes(StandardCharsets.UTF_8).length);
        } catch (Throwable ex) {
            event.setMessage("[After]收集XxlJob日志数据异常: " + ExceptionUtil.toDesc(ex));
        } finally {
            // Sent here so every completed call produces exactly one event, even if collecting the
            // response failed.
            logSender.send(event);
        }
        return result;
    }

    @Override
    public void onException(final Object target, final LogEvent logEvent, final Throwable ex) {
        if (!(logEvent instanceof XxlJobLogEvent)) {
            return;
        }
        final XxlJobLogEvent event = (XxlJobLogEvent) logEvent;
        event.setThrowable(ex);
        // The event goes out with its throwable; no response fields are filled on this path.
        logSender.send(event);
    }

    // Reads the handler's private "method" field to find the @XxlJob name; results are cached per handler.
    @SneakyThrows
    private String calcJobName(final MethodJobHandler target) {
        // Double-checked lookup: the class-wide lock serializes first-time resolution across all
        // handlers, and the second check avoids reflecting twice.
        if (!JOB_NAME_CACHE.containsKey(target)) {
            synchronized (XlogMethodJobHandlerListenerImpl.class) {
                if (JOB_NAME_CACHE.containsKey(target)) {
                    return JOB_NAME_CACHE.get(target);
                }
                // Looks only at fields declared on the runtime class; if absent, the exception is
                // rethrown unchecked and lands in beforeCall's catch.
                final Field field = target.getClass().getDeclaredField("method");
                field.setAccessible(true);
                final Object theMethod = field.get(target);
                if (theMethod instanceof Method) {
                    final XxlJob anno = ((Method) theMethod).getDeclaredAnnotation(XxlJob.class);
                    // A method without @XxlJob is cached as "unknown" just like a non-Method field
                    // value.
                    JOB_NAME_CACHE.put(target, anno == null ? "unknown" : anno.value());
                } else {
                    JOB_NAME_CACHE.put(target, "unknown");
                }
            }
        }
        return JOB_NAME_CACHE.get(target);
    }

}
