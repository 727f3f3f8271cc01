/*
 * Intercepts each RestTemplate call and records it as an RpcLogEvent sent through LogSender.
 * Requests that are not ClientHttpRequest, or that match the configured blacklist, run without
 * logging. Otherwise intercept passes the current trace ID on as an X-Trace-Id header and fills in
 * context fields. beforeExecute then captures the request, the call runs and its response body is
 * buffered, and afterExecute captures the response and decides success from the body's code. One
 * event is sent per logged call: after the throwable is set on failure, otherwise after
 * afterExecute.
 */
package com.calnelor.xlog.springboot.resttemplate.model;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.calnelor.xlog.core.constant.RpcUserAgent;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.StandardResponseDTO;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.core.utils.IOUtil;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * <p>RestTemplate拦截器</p>
 *
 */
@Slf4j
public class XlogRequestInterceptor implements ClientHttpRequestInterceptor {

    private final LogSender logSender;

    private final XlogProperties properties;

    /**
     * May be null; then no limit size is set, the blacklist never matches and successful is never
     * set.
     */
    private final XlogRpcSettings xlogRpcSettings;


    public XlogRequestInterceptor(XlogProperties properties,
                                  LogSender logSender,
                                  @Nullable XlogRpcSettings xlogRpcSettings) {
        this.properties = properties;

        this.logSender = logSender;

        this.xlogRpcSettings = xlogRpcSettings;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // Only a ClientHttpRequest gets the trace header and an event; any other request type
        // passes straight through.
        if (!(request instanceof ClientHttpRequest)) {
            return execution.execute(request, body);
        }

        RpcLogEvent event = new RpcLogEvent();
        ClientHttpRequest clientHttpRequest = (ClientHttpRequest) request;

        // If matching throws, for example when the URI cannot become a URL, only a warning is
        // logged and the call is then logged as if not blacklisted.
        try {
            // a0、黑名单添加的地址
            if (matches(request.getMethod().name(), request.getURI().toURL().toString())) {
                // 黑名单：不收集链路日志
                return execution.execute(request, body);
            }
        } catch (Exception e) {
            // IGNORE
            log.warn("RestTemplate匹配黑名单时异常！" + ExceptionUtil.toDesc(e), e);
        }

        String traceId = LogContext.getTraceId();
        // The header is set before beforeExecute, so the recorded request headers include
        // X-Trace-Id.
        if (StringUtils.isNotBlank(traceId)) {
            clientHttpRequest.getHeaders().set("X-Trace-Id", traceId);
        }

        // a1、存储名称
        event.setStoreName(properties.getStoreName());

        // a2、追踪ID
        event.setTraceId(traceId);

        // a3、父链路追踪ID
        event.setParentTraceId(LogContext.getParentTraceId());

        // a4、用户代理
        event.setUserAgent(RpcUserAgent.REST_TEMPLATE.toName());

        // a5、携带租户信息
        event.setTenantInfo(LogContext.getTenantInfo());

        // a6、日志最大限制，字符长度
        if (xlogRpcSettings != null) {
            event.setLimitSize(xlogRpcSettings.getLimitSize());
        }

        // 调用restTemplate之前
        beforeExecute(event, clientHttpRequest, body);

        ClientHttpResponse clientHttpResponse;
        try {
            // The response stream is read fully into a byte array and closed here; the wrapper is
            // given those bytes, so afterExecute and the caller read from it rather than from the
            // consumed stream.
            ClientHttpResponse originalResponse = execution.execute(request, body);

            try (InputStream bodyStream = originalResponse.getBody()) {
                byte[] responseBodyBytes = IOUtil.toByteArray(bodyStream);

                // a8、响应体包装
                clientHttpResponse = new XlogClientHttpResponseWrapper(originalResponse, responseBodyBytes);
            }
        } catch (Throwable throwable) {
            // Covers both execution and body-read failures: the event is sent without response
            // fields and the original throwable is rethrown, so afterExecute is skipped.
            event.setThrowable(throwable);

            // 发送事件
            logSender.send(event);

            throw throwable;
        }

        // 调用restTemplate之后
        afterExecute(event, clientHttpResponse);

        // a10、发送事件，正常响应
        logSender.send(event);

        // 正常响应
        return clientHttpResponse;
    }

    /**
     * <p>通过泛型指定类型避免多次的类型强转</p>
     */
    private <T extends RpcLogEvent> void beforeExecute(T rpcLogEvent, ClientHttpRequest clientHttpRequest, byte[] body) {
        try {
            URI uri = clientHttpRequest.getURI();

            // name属性
            rpcLogEvent.setName(uri.getPath());

            // url
            rpcLogEvent.setUrl(uri.toURL().toString());

            // headers
            rpcLogEvent.setHeaders(JSON.toJSONString(clientHttpRequest.getHeaders()));

            // method
            rpcLogEvent.setMethod(Optional.ofNullable(clientHttpRequest.getMethod()).map(HttpMethod::name).orElse(null));

            // body
            if (body != null) {
                // Request size counts bytes, not characters: a body holding "é" in UTF-8 has
                // length 2 but decodes to one character.
                rpcLogEvent.setRequestText(new String(body, StandardCharsets.UTF_8));

                // requestSize
                rpcLogEvent.setRequestSize(body.length);
            }
        } catch (Throwable throwable) {
            // IGNORE
            rpcLogEvent.setWarnMessage("(前)收集RestTemplate执行日志异常: " + ExceptionUtil.toDesc(throwable));
        }
    }

    private <T extends RpcLogEvent> void afterExecute(T rpcLogEvent, ClientHttpResponse clientHttpResponse) {
        try {
            // httpStatus
            rpcLogEvent.setHttpStatus(clientHttpResponse.getStatusCode().toString());

            // responseHeaders
            rpcLogEvent.setResponseHeader(JSON.toJSONString(clientHttpResponse.getHeaders()));

            // responseText, responseSize
            byte[] bodyBytes = IOUtil.toByteArray(clientHttpResponse.getBody());
            String responseText = new String(bodyBytes, StandardCharsets.UTF_8);
            rpcLogEvent.setResponseText(responseText);
            rpcLogEvent.setResponseSize(bodyBytes.length);

            // 结论
            try {
                // Success comes from the body's code field only. For example, with successful
                // codes ["0"], a body {"code":"0"} sets successful true and {"code":"500"} sets
                // false. A blank or missing code, absent settings or a non-JSON body
                // (JSONException) leave it unset.
                StandardResponseDTO standardResponseDTO = JSON.parseObject(responseText, StandardResponseDTO.class);

                // 根据【code】设置【successful】属性
                if (standardResponseDTO != null &&
                        StringUtils.isNotBlank(standardResponseDTO.getCode()) &&
                        xlogRpcSettings != null &&
                        xlogRpcSettings.getSuccessfulResponseCodes() != null) {
                    rpcLogEvent.setSuccessful(xlogRpcSettings.getSuccessfulResponseCodes().contains(standardResponseDTO.getCode()));

                }
            } catch (JSONException e) {
                // IGNORE，不是StandardResponseDTO结构时
            } catch (Exception e) {
                // Other failures are recorded both on the event and in the application log.
                rpcLogEvent.setWarnMessage("根据responseCode设置日志successful属性时，发生异常！" + ExceptionUtil.toDesc(e));
                log.warn("根据responseCode设置日志successful属性时，发生异常！", e);
            }
        } catch (Throwable throwable) {
            // IGNORE
            rpcLogEvent.setWarnMessage("(后)收集RestTemplate执行日志异常: " + ExceptionUtil.toDesc(throwable));
        }
    }


    /**
     * Returns false whenever the settings or the pattern are absent, so every call is logged by
     * default.
     */
    private boolean matches(String method, String url) {
        if (xlogRpcSettings != null && xlogRpcSettings.getBlackUrlPattern() != null) {
            return xlogRpcSettings.getBlackUrlPattern().matches(method, url);
        }

        return false;
    }
}
