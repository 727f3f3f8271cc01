/*
 * Builds an RpcLogEvent around each intercepted Apache client execute call and hands it to a
 * LogSender. beforeCall fills in trace, tenant, method, URL, headers and request body. afterCall
 * adds status, response headers, content type, body text and a success flag taken from the JSON
 * code, then sends the event; onException attaches the throwable and sends instead. Request and
 * response bodies are read fully into memory and replaced with in-memory copies, so the HTTP
 * exchange still sees the same bytes. shouldSkip filters calls by method and URL.
 */
package com.calnelor.xlog.apache.httpclient.model.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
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

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

@Slf4j
public class XlogApacheClientListener extends MethodEventListener {

    /**
     * 遇到这些content-type不记录返回日志
     */
    private static final Set<String> fileContentType = Sets.newHashSet(
            "application/pdf",
            "image/jpeg",
            "image/jpg",
            "application/octet-stream",
            "image/png"
    );


    /**
     * Receives each event from afterCall's finally block or from onException.
     */
    private final LogSender logSender;

    private final String storeName;

    /**
     * May be null; then no size limit is set, no success flag is derived and only the built-in URL
     * exclusions apply.
     */
    private final XlogRpcSettings xlogRpcSettings;

    public XlogApacheClientListener(LogSender logSender, String storeName, @Nullable XlogRpcSettings xlogRpcSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogRpcSettings = xlogRpcSettings;
    }

    @Override
    public void beforeCall(Object target, LogEvent logEvent, Object[] args) {
        // Events of any other type are left untouched; afterCall and onException skip them the
        // same way, so they are never sent from here.
        if (!(logEvent instanceof RpcLogEvent)) {
            return;
        }
        RpcLogEvent event = (RpcLogEvent) logEvent;

        event.setStoreName(storeName);
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setUserAgent(RpcUserAgent.APACHE_CLIENT.toName());
        event.setTenantInfo(LogContext.getTenantInfo());
        if (xlogRpcSettings != null) {
            event.setLimitSize(xlogRpcSettings.getLimitSize());
        }

        try {
            // The HttpHost check comes first because both host-based overloads put the host at
            // index 0 and the request at index 1. The HttpUriRequest overload puts the request at
            // index 0 instead.
            if (args[0] instanceof HttpHost && args[1] instanceof HttpRequest) {
                processRequest((HttpHost) args[0], (HttpRequest) args[1], event);
            } else if (args[0] instanceof HttpUriRequest) {
                processRequest((HttpUriRequest) args[0], event);
            }
        } catch (Throwable ex) {
            event.setWarnMessage(String.format("[Before]收集ApacheClient日志数据异常: %s", ExceptionUtil.toDesc(ex)));
        }

    }

    @Override
    public Object afterCall(Object target, LogEvent logEvent, Object[] args, Object result) {
        if (!(logEvent instanceof RpcLogEvent)) {
            return result;
        }
        RpcLogEvent event = (RpcLogEvent) logEvent;
        // When the result is not a CloseableHttpResponse nothing is sent, since the send sits in
        // the finally of the try below.
        if (!(result instanceof CloseableHttpResponse)) {
            return result;
        }
        CloseableHttpResponse response = (CloseableHttpResponse) result;

        try {
            event.setResponseHeader(headers2String(response.getAllHeaders()));
            event.setHttpStatus(String.format("%d %s",
                    response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase()));

            HttpEntity responseEntity = response.getEntity();
            // This return is inside the try, so the finally still sends the event with status and
            // headers only.
            if (responseEntity == null) {
                return result;
            }

            Optional.ofNullable(responseEntity.getContentType())
                    .map(NameValuePair::getValue)
                    .ifPresent(event::setContentType);
            // Reading consumes the entity's stream, which is why the entity is replaced with a
            // copy of these bytes before returning.
            byte[] data = EntityUtils.toByteArray(responseEntity);
            event.setResponseSize(data.length);

            try {

                // Matching is by substring, so a value such as image/png; charset=binary still
                // suppresses the body text, while the size above stays recorded.
                if (event.getContentType() != null && fileContentType.stream().anyMatch(t -> event.getContentType().contains(t))) {
                    event.setResponseText(null);
                } else {
                    String responseText = new String(data, StandardCharsets.UTF_8);
                    event.setResponseText(responseText);
                    try {
                        // successful is set only when the body parses to a DTO with a non-blank
                        // code and the settings list successful codes. For example, code 0 with
                        // listed codes {0, 200} gives true and code 500 gives false; in every
                        // other case the flag is not touched here.
                        StandardResponseDTO standardResponseDTO = JSON.parseObject(responseText, StandardResponseDTO.class);
                        if (standardResponseDTO != null && StringUtils.isNotBlank(standardResponseDTO.getCode())
                                && xlogRpcSettings != null && xlogRpcSettings.getSuccessfulResponseCodes() != null) {
                            event.setSuccessful(xlogRpcSettings.getSuccessfulResponseCodes().contains(standardResponseDTO.getCode()));
                        }
                        // 单独处理，json序列对象失败的情况，说明返回结果不是标准的json对象
                    } catch (JSONException e) {
                    } catch (Exception ex) {
                        event.setWarnMessage("根据responseCode设置日志successful属性时，发生异常！" + ExceptionUtil.toDesc(ex));
                        log.warn("根据responseCode设置日志successful属性时，发生异常！", ex);
                    }
                }
            } catch (Throwable e) {
                // A failure while decoding is recorded, but the entity replacement below still
                // runs.
                event.setWarnMessage(String.format("记录返回结果时，编码转换异常！%s", ExceptionUtil.toDesc(e)));
            }

            // The copy keeps the content type and encoding, so the caller reads exactly the bytes
            // the log saw.
            response.setEntity(copyOf(responseEntity, data));

            return response;

        } catch (Throwable ex) {
            // Reached if headers, status or entity reading fail before the replacement; the
            // original result is then returned below.
            event.setWarnMessage("[After]收集ApacheClient日志数据异常: " + ExceptionUtil.toDesc(ex));
        } finally {
            logSender.send(event);
        }
        return result;
    }

    @Override
    public void onException(Object target, LogEvent logEvent, Throwable ex) {
        if (!(logEvent instanceof RpcLogEvent)) {
            return;
        }
        RpcLogEvent event = (RpcLogEvent) logEvent;
        event.setThrowable(ex);
        logSender.send(event);
    }

    /**
     * Returning true means this call is not logged. On any error it returns false, so the call is
     * logged rather than dropped.
     */
    @Override
    public boolean shouldSkip(Object target, Object[] args) {

        try {
            if (args[0] instanceof HttpHost && args[1] instanceof HttpRequest) {
                String method = ((HttpRequest) args[1]).getRequestLine().getMethod();
                String baseUrl = ((HttpHost) args[0]).toURI();
                String path = ((HttpRequest) args[1]).getRequestLine().getUri();
                String url = path.startsWith("http") ? path : baseUrl + path;
                return matches(method, url);
            } else if (args[0] instanceof HttpUriRequest) {
                String method = ((HttpUriRequest) args[0]).getMethod();
                String url = ((HttpUriRequest) args[0]).getURI().toURL().toString();
                return matches(method, url);
            }
            return false;
        } catch (Throwable throwable) {
            log.warn("[shouldSkip]ApacheClient判断是否需要跳过日志时异常: " + ExceptionUtil.toDesc(throwable), throwable);
            return false;
        }

    }

    @SneakyThrows
    private void processRequest(HttpUriRequest httpUriRequest, RpcLogEvent event) {

        // toURL requires an absolute URI; its exception is rethrown unchecked through SneakyThrows
        // and caught in beforeCall. The event name is the path alone, without the query.
        String url = httpUriRequest.getURI().toURL().toString();
        String method = httpUriRequest.getMethod();
        String path = httpUriRequest.getURI().getPath();
        final Header[] headers = httpUriRequest.getAllHeaders();

        if (httpUriRequest instanceof HttpEntityEnclosingRequestBase) {
            processRequestEvent(event, (HttpEntityEnclosingRequestBase) httpUriRequest, method, url, path, headers);
        } else {
            processRequestEvent(event, null, method, url, path, headers);
        }

    }

    @SneakyThrows
    private void processRequest(HttpHost httpHost, HttpRequest httpRequest, RpcLogEvent event) {

        String baseUrl = httpHost.toURI();
        String method = httpRequest.getRequestLine().getMethod();
        // The path is parsed from the request-line URI, so the name leaves out the query while url
        // keeps it, built the same way as in shouldSkip.
        String path = new URI(httpRequest.getRequestLine().getUri()).getPath();
        String requestUri = httpRequest.getRequestLine().getUri();
        // the request line may already carry an absolute URI
        String url = requestUri.startsWith("http") ? requestUri : baseUrl + requestUri;
        final Header[] headers = httpRequest.getAllHeaders();

        if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
            processRequestEvent(event, (HttpEntityEnclosingRequestBase) httpRequest, method, url, path, headers);
        } else {
            processRequestEvent(event, null, method, url, path, headers);
        }

    }

    /**
     * Only entity-enclosing requests such as POST or PUT can carry a body here. Other requests are
     * logged with method, URL, path and headers only.
     */
    private void processRequestEvent(RpcLogEvent event, HttpEntityEnclosingRequestBase entityRequest,
                                     String method, String url, String path, Header[] headers) throws IOException {

        event.setMethod(method);
        event.setUrl(url);
        event.setName(path);
        event.setHeaders(headers2String(headers));

        if (entityRequest != null) {
            HttpEntity entity = entityRequest.getEntity();
            if (entity != null) {
                // The body is decoded as UTF-8 whatever its declared charset. Reading a streamed
                // entity consumes it, hence the copy set back on the request so the client still
                // sends the same bytes.
                byte[] data = EntityUtils.toByteArray(entity);

                // request body
                event.setRequestText(new String(data, StandardCharsets.UTF_8));
                event.setRequestSize(data.length);

                // rewrite entity
                entityRequest.setEntity(copyOf(entity, data));
            }
        }
    }

    /**
     * An in-memory entity of the bytes read from the given one, with its content type and
     * encoding: the client sends them as headers, and a caller decodes the body by them.
     */
    private static ByteArrayEntity copyOf(HttpEntity entity, byte[] data) {
        ByteArrayEntity copy = new ByteArrayEntity(data);
        copy.setContentType(entity.getContentType());
        copy.setContentEncoding(entity.getContentEncoding());
        return copy;
    }

    /**
     * The two URL substrings below always cause a skip. Beyond them the configured black pattern
     * decides; with no settings or no pattern, nothing else is skipped.
     */
    private boolean matches(String method, String url) {

        // 消息日志回溯接口不需要记录日志
        if (url.contains("Xlog/LargeMessage") || url.contains("rmq-message")) {
            return true;
        }

        if (xlogRpcSettings == null || xlogRpcSettings.getBlackUrlPattern() == null) {
            return false;
        } else {
            return xlogRpcSettings.getBlackUrlPattern().matches(method, url);
        }
    }

    /**
     * Produces one name:value pair per line, e.g. A:1 then B:2; an empty array yields an empty
     * string.
     */
    private String headers2String(Header[] headers) {
        return Arrays.stream(headers).map(t -> t.getName() + ":" + t.getValue()).collect(Collectors.joining("\n"));
    }

}
