/*
 * Records OkHttp 4 calls as RPC log events through method-interception hooks. beforeCall fills an
 * HttpLogEvent from the log context and from the RealCall's original request, including the
 * request body text. afterCall reads the whole response body, records the status, headers and
 * text, and returns a rebuilt Response whose new body holds the same bytes, so the caller can
 * still read it. onException attaches the throwable and sends the event. shouldSkip checks the
 * optional black URL pattern in the settings.
 */
package com.calnelor.xlog.okhttp.model.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.calnelor.xlog.core.constant.EventType;
import com.calnelor.xlog.core.constant.RpcUserAgent;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.HttpLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RealCall;

import okio.Buffer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlogOkHttp4RealCallListenerImpl extends MethodEventListener {

    private static final Logger log = LoggerFactory.getLogger(XlogOkHttp4RealCallListenerImpl.class);

    /**
     * Content types whose response text is not stored. They are matched by substring against the
     * full content type, so "image/png; charset=x" still counts as a file.
     */
    private static final Set<String> fileContentType = Sets.newHashSet(
            "application/pdf",
            "image/jpeg",
            "image/jpg",
            "application/octet-stream",
            "image/png");

    private final LogSender logSender;

    private final String storeName;

    private final XlogRpcSettings xlogRpcSettings;

    /**
     * The settings may be null; then matches returns false and shouldSkip never skips a call.
     */
    public XlogOkHttp4RealCallListenerImpl(LogSender logSender, String storeName, @Nullable XlogRpcSettings xlogRpcSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogRpcSettings = xlogRpcSettings;
    }

    @Override
    public void beforeCall(final Object target, final LogEvent logEvent, Object[] args) {

        if (!(logEvent instanceof HttpLogEvent)) {
            return;
        }

        HttpLogEvent event = (HttpLogEvent) logEvent;

        // These context fields are set before the RealCall check, so an event for any other target
        // still carries its trace and tenant info.
        event.setStoreName(storeName);
        event.setType(EventType.RPC.toName());
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setUserAgent(RpcUserAgent.OKHTTP4.toName());
        event.setTenantInfo(LogContext.getTenantInfo());
        if (!(target instanceof RealCall)) {
            return;
        }

        RealCall realCall = (RealCall) target;
        try {
            Request request = realCall.getOriginalRequest();
            event.setMethod(request.method());
            event.setUrl(request.url().url().toString());
            event.setName(request.url().uri().getPath());
            event.setHeaders(headers2String(request.headers()));
            ArrayList<String> hasBodyMethods = Lists.newArrayList("POST", "PUT", "PATCH");
            // Only POST, PUT and PATCH bodies are captured, and they are decoded as UTF-8 whatever
            // the declared charset is. A one-shot body is left for the real call to write.
            if (null != request.body() && hasBodyMethods.contains(request.method()) && !request.body().isOneShot()) {
                // The body is written into a throwaway buffer to read it. A failure is caught
                // here, so the method, url and headers set above stay on the event along with a
                // warning.
                try (Buffer buffer = new Buffer()) {
                    // 获取请求的数据
                    request.body().writeTo(buffer);
                    // 创建用于接收请求数据的输出流
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // 将请求的数据复制到输出流中
                    buffer.writeTo(bos);
                    // 将输出流中的数据转换为字节数组
                    byte[] data = bos.toByteArray();
                    event.setRequestText(new String(data, StandardCharsets.UTF_8));
                    event.setRequestSize(data.length);
                } catch (Throwable ex) {
                    event.setWarnMessage(String.format("读取OkHttpRequest Body时异常！%s", ExceptionUtil.toDesc(ex)));
                }
            }
        } catch (Throwable ex) {
            event.setWarnMessage(String.format("[Before]收集OkHttp4日志数据异常: %s", ExceptionUtil.toDesc(ex)));
        }
    }

    @Override
    @SneakyThrows
    public Object afterCall(final Object target, final LogEvent logEvent, Object[] args, final Object result) {
        if (!(logEvent instanceof HttpLogEvent)) {
            return result;
        }
        HttpLogEvent event = (HttpLogEvent) logEvent;
        if (!(result instanceof Response)) {
            return result;
        }
        Response response = (Response) result;
        // Set only when the catch below rethrows. It stops the finally block from sending the
        // event.
        boolean failed = false;
        try {
            // Closing the original body is safe because bytes() has already read it fully. The
            // Response returned below gets a new body built from that array.
            try (ResponseBody responseBody = response.body()) {
                if (null == responseBody) {
                    // The Response is given back unchanged. The finally block still sends the
                    // event, but without status or headers.
                    return result;
                }
                Headers responseHeaders = response.headers();
                MediaType responseContentType = responseBody.contentType();
                event.setHttpStatus(String.format("%d %s", response.code(), response.message()));
                event.setResponseHeader(headers2String(responseHeaders));
                if (null != responseContentType) {
                    event.setContentType(responseContentType.toString());
                }
                // The whole body is loaded into memory, even for file types. The size is recorded
                // for every body, for example a PDF of 2048 bytes gives responseSize 2048 and
                // responseText null.
                byte[] data = responseBody.bytes();
                event.setResponseSize(data.length);
                //判断是否为文件
                try {
                    if (null != responseContentType && fileContentType.stream().anyMatch(t -> responseContentType.toString().contains(t))) {
                        event.setResponseText(null);
                    } else {
                        event.setResponseText(new String(data, StandardCharsets.UTF_8));
                    }
                } catch (Throwable ex) {
                    event.setWarnMessage(String.format("记录返回结果时，编码转换异常！%s", ExceptionUtil.toDesc(ex)));
                }
                // The new body keeps the original content type. If the content type is null, the
                // new body has none either.
                return response.newBuilder().body(ResponseBody.create(data, responseContentType)).build();
            }
        } catch (Throwable ex) {
            // The body is closed and cannot be given back, so the caller gets the error; onException
            // then records it on the event and sends it.
            event.setWarnMessage("[After]收集OkHttp4日志数据异常: " + ExceptionUtil.toDesc(ex));
            failed = true;
            throw ex;
        } finally {
            // The event is sent here on every other path past the Response check, including a null
            // body. It is not sent when the event is not an HttpLogEvent or the result is not a
            // Response.
            if (!failed) {
                logSender.send(event);
            }
        }
    }

    @Override
    public void onException(final Object target, final LogEvent logEvent, final Throwable ex) {
        if (!(logEvent instanceof HttpLogEvent)) {
            return;
        }
        HttpLogEvent event = (HttpLogEvent) logEvent;
        // The event is sent with whatever beforeCall managed to collect, plus the throwable.
        event.setThrowable(ex);
        logSender.send(event);
    }

    @Override
    public boolean shouldSkip(final Object target, final Object[] args) {
        if (!(target instanceof RealCall)) {
            return false;
        }
        RealCall realCall = (RealCall) target;
        // This call is outside the try, so an error here propagates to the caller. Errors in
        // matching are caught and return false, so the call is still logged.
        Request originalRequest = realCall.getOriginalRequest();
        try {
            return matches(originalRequest.method(), originalRequest.url().url().toString());
        } catch (Throwable throwable) {
            log.warn("[shouldSkip]OkHttp4判断是否需要跳过日志时异常: " + ExceptionUtil.toDesc(throwable), throwable);
            return false;
        }
    }

    /**
     * Emits one "Name: value" line per value, so a repeated header appears on several lines. The
     * lines are joined with newlines, and an empty Headers gives an empty string.
     */
    private String headers2String(Headers headers) {
        ArrayList<String> result = Lists.newArrayList();
        for (String headerName : headers.names()) {
            for (String headerValue : headers.values(headerName)) {
                result.add(String.format("%s: %s", headerName, headerValue));
            }
        }
        return StringUtils.join(result, "\n");
    }

    /**
     * True means the method and full URL string hit the black pattern, so the call is skipped. If
     * there are no settings or no pattern, it returns false.
     */
    private boolean matches(String method, String url) {
        if (xlogRpcSettings != null && xlogRpcSettings.getBlackUrlPattern() != null) {
            return xlogRpcSettings.getBlackUrlPattern().matches(method, url);
        }
        return false;
    }

}
