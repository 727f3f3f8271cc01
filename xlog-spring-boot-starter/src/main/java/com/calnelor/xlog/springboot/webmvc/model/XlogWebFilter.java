/*
 * A servlet filter that records one API log event per selected HTTP request. doFilter passes
 * non-HTTP traffic and URIs outside the whitelist, or inside the blacklist, straight through.
 * Other requests are wrapped in body-buffering request and response wrappers. doActualFilter opens
 * a LogContext and fills an ApiLogEvent from the request, including tenant and entry details. It
 * runs the chain, captures any exception, and writes an error response if the chain threw. In its
 * finally block it adds response details, sends the event and clears the context. URL patterns are
 * refreshed from live settings on each request.
 */
package com.calnelor.xlog.springboot.webmvc.model;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.google.common.collect.Lists;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.StandardResponseDTO;
import com.calnelor.xlog.core.model.TenantInfo;
import com.calnelor.xlog.core.model.impl.ApiLogEvent;
import com.calnelor.xlog.core.model.setting.XlogApiSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.core.utils.JwtUtil;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogApiProperties;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.webmvc.model.impl.XlogDefaultApiErrorResponseHandler;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class XlogWebFilter implements Filter {

    private final String storeName;

    private final XlogApiSettings apiSettings;

    private final XlogApiProperties apiProperties;

    /**
     * Compiled whitelist. It is paired with urlPattern, the source text used to detect changes.
     */
    private Pattern pattern;

    private String urlPattern;

    /**
     * Compiled blacklist. Null means no URI is excluded.
     */
    private Pattern blackPattern;

    private String blackUrlPattern;

    private final LogSender logSender;

    /**
     * Optional. When null, error responses come from the default handler in the next field.
     */
    private final XlogApiErrorResponseHandler apiErrorResponseHandler;

    private final XlogApiErrorResponseHandler defaultApiErrorResponseHandler = new XlogDefaultApiErrorResponseHandler();

    private final ApiEntryProcessor apiEntryProcessor;

    public XlogWebFilter(XlogProperties properties, XlogApiSettings apiSettings, LogSender logSender, XlogApiErrorResponseHandler apiErrorResponseHandler, ApiEntryProcessor apiEntryProcessor) {
        this.storeName = properties.getStoreName();
        this.logSender = logSender;
        this.apiErrorResponseHandler = apiErrorResponseHandler;
        this.apiSettings = apiSettings;
        this.apiProperties = properties.getApi();
        this.apiEntryProcessor = apiEntryProcessor;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP traffic is passed on unwrapped and never logged.
        if (!(servletRequest instanceof HttpServletRequest)
                || !(servletResponse instanceof HttpServletResponse)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        String uri = ((HttpServletRequest) servletRequest).getRequestURI();
        if (!isMatch(uri)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        // Wrapping copies the request body before the chain runs, so it can be logged and still be
        // read downstream.
        XlogHttpServletRequest request = new XlogHttpServletRequest((HttpServletRequest) servletRequest);
        XlogHttpServletResponse response = new XlogHttpServletResponse((HttpServletResponse) servletResponse);
        doActualFilter(filterChain, request, response);
    }

    public void doActualFilter(FilterChain filterChain, XlogHttpServletRequest request, XlogHttpServletResponse response) {
        // The context is opened first so the trace ids read into the event below already exist. An
        // incoming X-Trace-Id header becomes the parent trace id.
        LogContext.init();
        if (request.getHeader("X-Trace-Id") != null) {
            LogContext.setParentTraceId(request.getHeader("X-Trace-Id"));
        }
        ApiLogEvent event = new ApiLogEvent();
        event.setHeaders(requestHeaders2String(request));
        event.setHeaderMap(requestHeaders2Map(request));
        event.setRequestText(request.getBody());
        event.setRequestSize(request.getBodySize());
        event.setMethod(request.getMethod());
        event.setName(request.getRequestURI());
        event.setRemoteIp(request.getRemoteHost());
        event.setUrl(getFullUrl(request));
        event.setTestName(request.getHeader("x-test-name"));
        event.setUserAgent(request.getHeader("user-agent"));
        event.setStoreName(storeName);
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        // Live settings are optional, so the size limit is set only when they exist.
        if (apiSettings != null) {
            event.setLimitSize(apiSettings.getLimitSize());
        }
        // A failure while reading the token or tenant is kept as a warning on the event and does
        // not stop the request.
        try {
            LogContext.setTenantInfo(calcTenantInfo(getUserCenterToken(request)));
            event.setTenantInfo(LogContext.getTenantInfo());
        } catch (Throwable ex){
            event.setWarnMessage(String.format("获取租户信息时发生异常！%s", ExceptionUtil.toDesc(ex)));
        }
        processEntry(request, event);
        try {
            filterChain.doFilter(request, response);
            // An exception handled elsewhere and stored under this attribute still reaches the
            // log, even though the chain returned normally.
            Throwable exceptionHandlerThrowable = (Throwable) request.getAttribute("api.request.attribute.controller.advice.exception");
            if (exceptionHandlerThrowable != null) {
                event.setThrowable(exceptionHandlerThrowable);
                request.removeAttribute("api.request.attribute.controller.advice.exception");
            }
        } catch (Throwable ex) {
            Throwable throwable = ex;
            // A ServletException wrapper is unwrapped so the event and error handler see the
            // underlying cause.
            if (ex instanceof ServletException && ex.getCause() != null) {
                throwable = ex.getCause();
            }
            event.setThrowable(throwable);
            handleErrorResponse(response, event, throwable);
            // The finally block still runs before this return, so failed requests are logged too.
            return;
        } finally {
            event.fetchContext();
            String contentType = response.getContentType();
            // The response body is recorded only when a content type is set and names neither
            // image nor zip. For example, "application/json" is kept and "image/png" is skipped.
            if (contentType != null
                    && !contentType.contains("image")
                    && !contentType.contains("zip")) {
                String responseBody = response.getBody();
                event.setResponseText(responseBody);
                try {
                    StandardResponseDTO standardResponseDTO = JSON.parseObject(responseBody, StandardResponseDTO.class);
                    // The successful flag is set only for a JSON body with a non-blank code and
                    // configured success codes. A code in that list marks the event successful,
                    // any other code marks it unsuccessful, and otherwise the flag is left
                    // untouched.
                    if (standardResponseDTO != null && (StringUtils.isNotBlank(standardResponseDTO.getCode())) && apiSettings != null && apiSettings.getSuccessfulResponseCodes() != null) {
                        event.setSuccessful(apiSettings.getSuccessfulResponseCodes().contains(standardResponseDTO.getCode()));
                    }
                } catch (JSONException ignored) {
                    // 转换异常就不管了，不影响继续发送日志
                } catch (Exception ex) {
                    event.setWarnMessage("根据responseCode设置日志successful属性时，发生异常！" + ExceptionUtil.toDesc(ex));
                    log.warn("根据responseCode设置日志successful属性时，发生异常！", ex);
                }
            }
            event.setResponseSize(response.getBodySize());
            event.setHttpStatus("" + response.getStatus());

            // Sending and clearing happen on every path, including when the chain threw or the
            // error response could not be written.
            logSender.send(event);

            LogContext.clear();
        }
    }

    private void processEntry(XlogHttpServletRequest request, ApiLogEvent event) {
        try {
            apiEntryProcessor.process(request, event);
        } catch (Throwable ex){
            event.setWarnMessage(String.format("获取入口信息时发生异常！%s", ExceptionUtil.toDesc(ex)));
        }
    }

    /**
     * A configured handler wins over the default one. The response gets a JSON content type, the
     * handler's status code and its body in UTF-8. If writing fails, a RuntimeException carrying
     * the original request exception is thrown, which propagates out of doActualFilter after its
     * finally block.
     */
    private void handleErrorResponse(XlogHttpServletResponse response, ApiLogEvent event, Throwable throwable) {
        try {
            XlogApiErrorResponse errorResponse;
            if (apiErrorResponseHandler != null) {
                errorResponse = apiErrorResponseHandler.handle(event, throwable);
            } else {
                errorResponse = defaultApiErrorResponseHandler.handle(event, throwable);
            }
            response.setHeader("Content-Type", "application/json; charset=UTF-8");
            response.setStatus(errorResponse.getHttpStatusCode());
            OutputStream outputStream = response.getOutputStream();
            outputStream.write(errorResponse.getResponseBody().getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException("Xlog: WriteErrorResponse Exception!", throwable);
        }
    }

    /**
     * Patterns are refreshed first, then the whole URI must match the whitelist and must not match
     * any blacklist. With "/api/.*" and blacklist "/api/health", "/api/orders" is logged, while
     * "/api/health" and "/web/x" are not.
     */
    private boolean isMatch(String uri) {
        calcUrlPattern();
        return blackPattern == null ?
                pattern.matcher(uri).matches() :
                pattern.matcher(uri).matches() && !blackPattern.matcher(uri).matches();
    }

    private String getFullUrl(XlogHttpServletRequest request) {
        StringBuffer requestURL = request.getRequestURL();
        String queryString = request.getQueryString();
        if (requestURL == null) {
            return "";
        }
        if (StringUtils.isNotBlank(queryString)) {
            return String.format("%s?%s", requestURL, queryString);
        } else {
            return requestURL.toString();
        }
    }

    /**
     * Token sources are tried in a fixed order and the first non-blank one wins: the
     * x-phoenix-userinfo header with "." prefixed to its value, then the x-access-token header,
     * the xforce-saas-token header, the xforce-saas-token cookie and the x-app-token header. The
     * result pairs the source name with the value, or is null when none is found. The cookie value
     * is not checked for blankness.
     */
    @Nullable
    private Pair<String, String> getUserCenterToken(HttpServletRequest request) {
        String key = "x-phoenix-userinfo";
        String tokenStr = request.getHeader(key);
        if (StringUtils.isNotBlank(tokenStr)) {
            return Pair.of(key, "." + tokenStr);
        }
        key = "x-access-token";
        tokenStr = request.getHeader(key);
        if (StringUtils.isNotBlank(tokenStr)) {
            return Pair.of(key, tokenStr);
        }
        key = "xforce-saas-token";
        tokenStr = request.getHeader(key);
        if (StringUtils.isNotBlank(tokenStr)) {
            return Pair.of(key, tokenStr);
        }
        key = "xforce-saas-token";
        final String cookieName = key;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            Cookie cookie = Arrays.stream(cookies).filter(t -> t.getName().equals(cookieName)).findFirst().orElse(null);
            if (cookie != null) {
                return Pair.of(key, cookie.getValue());
            }
        }
        key = "x-app-token";
        tokenStr = request.getHeader(key);
        if (StringUtils.isNotBlank(tokenStr)) {
            return Pair.of(key, tokenStr);
        }
        return null;
    }

    /**
     * No token gives a null tenant, which is stored in LogContext as is.
     */
    private TenantInfo calcTenantInfo(@Nullable Pair<String,String> pair) {
        if (pair == null){
            return null;
        }
        return JwtUtil.calc(pair.getLeft(), pair.getRight());
    }

    /**
     * Writes one "name: value" line per value, so a header sent twice gives two lines. Lines are
     * joined with newlines, and null enumerations are tolerated.
     */
    private String requestHeaders2String(HttpServletRequest request) {
        List<String> headerList = Lists.newArrayList();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames != null && headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            Enumeration<String> headers = request.getHeaders(headerName);
            while (headers != null && headers.hasMoreElements()) {
                headerList.add(String.format("%s: %s", headerName, headers.nextElement()));
            }
        }
        return StringUtils.join(headerList, "\n");
    }

    /**
     * Unlike the wrapper's getHeaderMap, this keeps every value of a repeated header.
     */
    private Map<String, List<String>> requestHeaders2Map(HttpServletRequest request) {
        Map<String, List<String>> result = new HashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames != null && headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            Enumeration<String> headers = request.getHeaders(headerName);
            List<String> headerValues = new ArrayList<>();
            while (headers != null && headers.hasMoreElements()) {
                headerValues.add(headers.nextElement());
            }
            result.put(headerName, headerValues);
        }
        return result;
    }

    /**
     * Precedence: the non-blank pattern from the live settings, then the properties pattern (used
     * only while no pattern is set yet), then ".*", which matches everything. Blank live values
     * never clear a pattern already set. The same holds for the blacklist, which stays until
     * replaced by a non-blank value. Synchronized, so no request thread sees a pattern string
     * before its compiled pattern.
     */
    private synchronized void calcUrlPattern() {
        // A live pattern that is unchanged between requests is not recompiled. Changing it from
        // "/api/.*" to "/v2/.*" recompiles it once on the next request.
        if (apiSettings != null
                && StringUtils.isNotBlank(apiSettings.getUrlPattern())
                && !Objects.equals(apiSettings.getUrlPattern(), urlPattern)) {
            this.urlPattern = StringUtils.isBlank(apiSettings.getUrlPattern()) ? ".*" : apiSettings.getUrlPattern();
            this.pattern = Pattern.compile(urlPattern);
        }
        if (apiSettings != null
                && StringUtils.isNotBlank(apiSettings.getBlackUrlPattern())
                && !Objects.equals(apiSettings.getBlackUrlPattern(), blackUrlPattern)) {
            this.blackUrlPattern = apiSettings.getBlackUrlPattern();
            this.blackPattern = StringUtils.isBlank(blackUrlPattern) ? null : Pattern.compile(blackUrlPattern);
        }
        if (StringUtils.isBlank(urlPattern)
                && apiProperties != null
                && StringUtils.isNotBlank(apiProperties.getUrlPattern())
                && !Objects.equals(apiProperties.getUrlPattern(), urlPattern)) {
            this.urlPattern = apiProperties.getUrlPattern();
            this.pattern = Pattern.compile(urlPattern);
        }
        if (StringUtils.isBlank(urlPattern)) {
            this.urlPattern = ".*";
            this.pattern = Pattern.compile(urlPattern);
        }
    }

}
