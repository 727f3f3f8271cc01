/*
 * Listens on OkHttp's call `execute` and turns one HTTP call into one `RpcLogEvent`. `shouldSkip`
 * checks the settings' black URL pattern first. `beforeCall` fills the event from the call's
 * `Request`, which is read by reflection. Then either `afterCall` records the response and sends
 * the event, or `onException` records the throwable and sends it. `afterCall` reads the whole
 * response body and hands the caller a rebuilt `Response` holding the same bytes. The reflective
 * `request` handle and `errorFlag` are cached per listener and shared by all calls on it.
 */
package com.calnelor.xlog.okhttp.model.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.calnelor.xlog.core.constant.RpcUserAgent;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.StandardResponseDTO;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.apache.commons.lang3.StringUtils;

/**
 * OkHttp RealCall的MethodEventListener
 */
@Slf4j
public class XlogOkHttpRealCallListener extends MethodEventListener {
    /**
     * Response types whose text is not kept; each entry is matched as a substring of the full
     * content type, so "image/png; charset=x" also counts as a file.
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

    private final RpcUserAgent agent;

    /**
     * Filled lazily by `getRequest` on first use; once `errorFlag` is set by a failed lookup,
     * `getRequest` returns null for the rest of this listener's life.
     */
    private volatile Method requestMethod;
    private boolean errorFlag;

    /**
     * 生成对象方法
     */
    public XlogOkHttpRealCallListener(LogSender logSender, String storeName, @Nullable XlogRpcSettings xlogRpcSettings, RpcUserAgent agent) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogRpcSettings = xlogRpcSettings;
        this.agent = agent;
    }

    /**
     * 方法完成前的增强处理，负责日志前部分的数据收集
     */
    public void beforeCall(Object target, LogEvent logEvent, Object[] args) {
        // Events of any other type are left untouched, so all the later casts are sound.
        if(!(logEvent instanceof RpcLogEvent)) {
            return;
        }

        //获得okhttp的http request
        final Request originalRequest = getRequest(target);

        // Null when the target is not one of the two call classes or the reflection failed; the
        // event then gets no request data at all.
        if (null == originalRequest) {
            return;
        }

        final RpcLogEvent event = (RpcLogEvent) logEvent;

        event.setStoreName(storeName);
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setUserAgent(agent.toName());
        event.setTenantInfo(LogContext.getTenantInfo());

        // Settings may be null (the constructor allows it), in which case the event keeps its own
        // limit.
        if (null != xlogRpcSettings) {
            event.setLimitSize(xlogRpcSettings.getLimitSize());
        }

        try {
            event.setMethod(originalRequest.method());
            event.setUrl(originalRequest.url().url().toString());
            event.setName(originalRequest.url().uri().getPath());
            event.setHeaders(headers2String(originalRequest.headers()));
            // Bodies are only captured for POST, PUT and PATCH; a body on any other method is
            // ignored, and so is a one-shot body, which the real call must write.
            final ArrayList<String> hasBodyMethods = Lists.newArrayList("POST", "PUT", "PATCH");
            if (null != originalRequest.body() && hasBodyMethods.contains(originalRequest.method())
                    && !originalRequest.body().isOneShot()) {
                // Serialising into an okio buffer copies the body; since one-shot bodies are
                // excluded, the real call can still write it again.
                try (final Buffer buffer = new Buffer()) {
                    originalRequest.body().writeTo(buffer);
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    buffer.writeTo(bos);
                    final byte[] data = bos.toByteArray();
                    event.setRequestText(new String(data, StandardCharsets.UTF_8));
                    // Size counts bytes, not characters: a body of "é" gives size 2.
                    event.setRequestSize(data.length);
                } catch (Throwable ex) {
                    // A failed body read only adds a warning; the other request fields already set
                    // are kept.
                    event.setWarnMessage(String.format("读取OkHttpRequest Body时异常！%s", ExceptionUtil.toDesc(ex)));
                }
            }
        } catch (Throwable ex) {
            event.setWarnMessage(String.format("[Before]收集OkHttp日志数据异常: %s", ExceptionUtil.toDesc(ex)));
        }
    }

    /**
     * 方法完成后的增强处理，负责执行结果与异常的收集及日志的输出
     */
    @SneakyThrows
    public Object afterCall(Object target, LogEvent logEvent, Object[] args, Object result) {
        if(!(logEvent instanceof RpcLogEvent)) {
            return result;
        }

        final RpcLogEvent event = (RpcLogEvent) logEvent;
        // Non-`Response` results, including null, are passed back unchanged and no event is sent
        // from here.
        if(!(result instanceof Response)) {
            return result;
        }

        final Response response = (Response) result;
        boolean failed = false;
        // Try-with-resources closes the original body, which is why a new `Response` must be built
        // before returning.
        try (final ResponseBody responseBody = response.body()) {
            if (null == responseBody) {
                // With no body the `finally` block still sends the event, carrying only request
                // data, and the original response is returned.
                return result;
            }

            final Headers responseHeaders = response.headers();
            final MediaType responseContentType = responseBody.contentType();
            event.setHttpStatus(String.format("%d %s", response.code(), response.message()));
            event.setResponseHeader(headers2String(responseHeaders));

            if (null != responseContentType) {
                event.setContentType(responseContentType.toString());
            }

            // Reads the whole body into memory and exhausts the original stream; large downloads
            // are held fully here.
            final byte[] data = responseBody.bytes();

            processResponse(event, data, responseContentType);

            // OkHttp 3 and 4 take `ResponseBody.create` arguments in opposite orders, so the agent
            // picks the overload; any other agent uses the OkHttp 4 order.
            if (agent == RpcUserAgent.OKHTTP3) {
                return response.newBuilder().body(ResponseBody.create(responseContentType, data)).build();
            } else if (agent == RpcUserAgent.OKHTTP4) {
                return response.newBuilder().body(ResponseBody.create(data, responseContentType)).build();
            } else {
                return response.newBuilder().body(ResponseBody.create(data, responseContentType)).build();
            }
        } catch (Throwable ex) {
            // The body is closed and cannot be given back, so the caller gets the error; onException
            // then records it on the event and sends it.
            event.setWarnMessage("[After]收集OkHttp日志数据异常: " + ExceptionUtil.toDesc(ex));
            // Keeps the `finally` block from sending, so an error here leads to at most the one
            // send made by `onException`.
            failed = true;
            throw ex;
        } finally {
            // 保存事件
            if (!failed) {
                // Runs on both normal exits of the try, the null-body return and the
                // rebuilt-response return.
                logSender.send(event);
            }
        }
    }

    /**
     * Always records the byte size. File types get null text; anything else is decoded as UTF-8
     * and, when it parses as `StandardResponseDTO` with a non-blank code and the settings list
     * successful codes, sets `successful`. For example, a body of {"code":"0"} with "0" in the
     * list gives true, and "500" gives false; with no code, `successful` is left as it was.
     */
    private void processResponse(RpcLogEvent event, byte[] data, MediaType responseContentType) {
        event.setResponseSize(data.length);
        try {
            if (null != responseContentType
                    && fileContentType.stream()
                    .anyMatch(t -> responseContentType.toString().contains(t))) {
                event.setResponseText(null);
            } else {
                final String responseText = new String(data, StandardCharsets.UTF_8);
                event.setResponseText(responseText);
                try {
                    final StandardResponseDTO standardResponseDTO = JSON.parseObject(responseText, StandardResponseDTO.class);
                    if (null != standardResponseDTO
                            && StringUtils.isNotBlank(standardResponseDTO.getCode())
                            && null != xlogRpcSettings && null != xlogRpcSettings.getSuccessfulResponseCodes()) {
                        event.setSuccessful(xlogRpcSettings.getSuccessfulResponseCodes().contains(standardResponseDTO.getCode()));
                    }
                } catch (JSONException ignored) {
                    // responseText无法解析为StandardResponseDTO时忽略
                } catch (Exception ex) {
                    event.setWarnMessage("根据responseCode设置日志successful属性时，发生异常！" + ExceptionUtil.toDesc(ex));
                    log.warn("根据responseCode设置日志successful属性时，发生异常！", ex);
                }
            }
        } catch (Throwable e) {
            event.setWarnMessage(String.format("记录返回结果时，编码转换异常！%s", ExceptionUtil.toDesc(e)));
        }
    }

    /**
     * 方法执行时发生异常，进行日志异常的处理与收集
     */
    public void onException(Object target, LogEvent logEvent, Throwable ex) {
        if(!(logEvent instanceof RpcLogEvent)) {
            return;
        }
        final RpcLogEvent event = (RpcLogEvent) logEvent;
        // The event already carries the request data from `beforeCall`; it is sent here with the
        // error because `afterCall` never sends on failure.
        event.setThrowable(ex);
        logSender.send(event);
    }

    /**
     * 判断方法是否需要忽略
     */
    public boolean shouldSkip(Object target, Object[] args) {
        // Returns true only when the black pattern matches; a missing request or any error means
        // the call is logged.
        final Request originalRequest = getRequest(target);

        if (null == originalRequest) {
            return false;
        }

        try {
            return matches(originalRequest.method(), originalRequest.url().url().toString());
        } catch (Throwable throwable) {
            log.warn("[shouldSkip]OkHttp判断是否需要跳过日志时异常: " + ExceptionUtil.toDesc(throwable), throwable);
            return false;
        }
    }

    private Request getRequest(Object target) {
        final Class<?> realCallClazz = target.getClass();
        // Both OkHttp call class names are accepted; any other target gives null and the call goes
        // unlogged.
        if (!("okhttp3.internal.connection.RealCall".equals(realCallClazz.getName())
                || "okhttp3.RealCall".equals(realCallClazz.getName()))) {
            return null;
        }

        if (errorFlag) {
            return null;
        }

        // The lookup runs under a class-wide lock only while no handle is cached; later calls use
        // the cached handle without locking.
        if (null == requestMethod) {
            synchronized (XlogOkHttpRealCallListener.class) {
                try {
                    // The method is looked up on the class of the first target seen and made
                    // accessible before other threads can see it, so the call below can reach it.
                    final Method method = realCallClazz.getDeclaredMethod("request");
                    method.setAccessible(true);
                    requestMethod = method;
                } catch (Throwable throwable) {
                    // Disables request reading for this listener from now on, so the lookup
                    // failure is logged once instead of on every call.
                    errorFlag = true;
                    log.error("xlog okhttp realCallClazz.getDeclaredMethod(\"request\") occurs exception", throwable);
                    return null;
                }
            }
        }

        try {
            // Any failure to invoke is logged and turned into null, which callers treat the same
            // as "no request".
            return (Request) requestMethod.invoke(target);
        } catch (Throwable ex) {
            log.error("xlog okhttp requestMethodHandle.invokeExact(target) occurs exception", ex);
            return null;
        }
    }

    /**
     * One line per value, so a repeated header yields several lines: Accept with values a and b
     * gives "Accept: a\nAccept: b"; no headers gives an empty string.
     */
    private String headers2String(Headers headers) {
        final ArrayList<String> result = Lists.newArrayList();
        for (String headerName : headers.names()) {
            for (String headerValue : headers.values(headerName)) {
                result.add(String.format("%s: %s", headerName, headerValue));
            }
        }
        return StringUtils.join(result, "\n");
    }

    private boolean matches(String method, String url) {
        // Without settings or a pattern nothing is skipped.
        if (null != xlogRpcSettings && null != xlogRpcSettings.getBlackUrlPattern()) {
            return xlogRpcSettings.getBlackUrlPattern().matches(method, url);
        } else {
            return false;
        }
    }
}
