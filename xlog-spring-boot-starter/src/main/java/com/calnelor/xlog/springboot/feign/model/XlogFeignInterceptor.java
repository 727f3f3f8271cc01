/*
 * Wraps one Feign HTTP call so it is recorded as an RpcLogEvent and sent through the LogSender.
 * Requests matching the configured black URL pattern are run as they are, without being logged.
 * Every other request gets the current trace id as a header. Request details are collected before
 * the call. The response body is then buffered so that afterExecute can read it, and status,
 * headers, body and a success flag are added afterwards. Failures while collecting log data become
 * warn messages on the event and are never thrown to the caller. Only failures of the call itself
 * propagate.
 */
package com.calnelor.xlog.springboot.feign.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.common.collect.Lists;
import com.calnelor.xlog.core.constant.RpcUserAgent;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.StandardResponseDTO;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.utils.Callable;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import feign.Request;
import feign.Response;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class XlogFeignInterceptor {

	private final LogSender logSender;
	private final String storeName;
	private final XlogRpcSettings xlogRpcSettings;

	/**
	 * xlogRpcSettings may be null; then nothing is blacklisted, no limit size is set, and success
	 * is judged by HTTP status alone.
	 */
	public XlogFeignInterceptor(LogSender logSender, String storeName, @Nullable XlogRpcSettings xlogRpcSettings) {
		this.logSender = logSender;
		this.storeName = storeName;
		this.xlogRpcSettings = xlogRpcSettings;
	}

	public Response intercept(Request request, Request.Options options, Callable callable) throws Throwable {
		try {
			// A blacklisted request returns straight away, with no trace header and no event. If
			// matching itself throws, a warning is logged and the request goes on down the logged
			// path.
			if (matches(request.method(), request.url())) {
				return (Response) callable.call();
			}
		} catch (Throwable throwable) {
			log.warn("Feign匹配黑名单时异常！" + ExceptionUtil.toDesc(throwable), throwable);
		}
		// TraceId
		final String traceId = LogContext.getTraceId();
		if (StringUtils.isNotBlank(traceId)) {
			// Added to the request itself, which the call below sends.
			request.header("X-Trace-Id", Lists.newArrayList(traceId));
		}

		// Base Information
		final RpcLogEvent event = new RpcLogEvent();
		event.setStoreName(storeName);
		event.setTraceId(traceId);
		event.setParentTraceId(LogContext.getParentTraceId());
		event.setUserAgent(RpcUserAgent.FEIGN.toName());
		event.setTenantInfo(LogContext.getTenantInfo());
		// Without settings, limitSize is never set on the event, so the event keeps whatever
		// default it has.
		if (xlogRpcSettings != null) {
			event.setLimitSize(xlogRpcSettings.getLimitSize());
		}

		// before
		beforeExecute(event, request);

		// execute
		Response response;
		try {
			response = (Response) callable.call();
			// The body is buffered into a byte array and the stream closed, so afterExecute can
			// read it and the caller still gets a readable body. A reply without one (a 204, a
			// HEAD) is left as it is.
			if (response.body() != null) {
				try (InputStream inputStream = response.body().asInputStream()) {
					response = response.toBuilder()
							.body(IOUtils.toByteArray(inputStream))
							.build();
				}
			}
		} catch (Throwable throwable) {
			// On a failed call afterExecute is skipped, so the event carries only the request side
			// and the throwable. It is sent before the original throwable is rethrown unchanged.
			event.setThrowable(throwable);
			logSender.send(event);
			throw throwable;
		}

		// after
		afterExecute(event, response);

		// log send
		logSender.send(event);

		return response;
	}

	private void beforeExecute(RpcLogEvent event, Request request) {
		try {
			// url
			String requestUrl = request.url();
			String resUri = new URL(requestUrl).getPath();

			byte[] body = request.body();
			// log info
			event.setName(resUri);
			event.setUrl(requestUrl);
			event.setHeaders(headers2String(request.headers()));
			event.setMethod(request.method());
			// A request without a body, such as a plain GET, leaves the request text and size
			// unset.
			if (body != null) {
				event.setRequestText(new String(body, StandardCharsets.UTF_8));
				event.setRequestSize(body.length);
			}
		} catch (Throwable throwable) {
			event.setWarnMessage("(前)收集Feign执行日志异常: " + ExceptionUtil.toDesc(throwable));
		}
	}

	private void afterExecute(RpcLogEvent event, Response response) {
		try {
			// log responseCode
			int status = response.status();
			event.setHttpStatus(String.valueOf(status));
			// Only statuses 400 to 599 mark failure here; a 200 or 302 leaves successful at its
			// default. The response-code check below runs after this and can overwrite it. For
			// example, a 500 whose body has a code listed in successfulResponseCodes ends up
			// successful.
			if (status >= 400 && status < 600) {
				event.setSuccessful(false);
			}

			// log responseText
			event.setResponseHeader(headers2String(response.headers()));
			// Rereads the buffered byte-array body that intercept installed; no body reads as empty.
			final byte[] responseBodyBytes = response.body() == null ? new byte[0] : IOUtils.toByteArray(response.body().asInputStream());
			final String responseBody = new String(responseBodyBytes, StandardCharsets.UTF_8);
			event.setResponseText(responseBody);
			event.setResponseSize(responseBodyBytes.length);

			// 设置Successful属性
			try {
				// Bodies that are not JSON, such as HTML or plain text, throw JSONException and
				// are ignored, which keeps the status-based result. A body without a code field
				// also leaves the result unchanged.
				StandardResponseDTO standardResponseDTO = JSON.parseObject(responseBody, StandardResponseDTO.class);
				if (standardResponseDTO != null && StringUtils.isNotBlank(standardResponseDTO.getCode())
						&& xlogRpcSettings != null && xlogRpcSettings.getSuccessfulResponseCodes() != null) {
					event.setSuccessful(xlogRpcSettings.getSuccessfulResponseCodes().contains(standardResponseDTO.getCode()));
				}
			} catch (JSONException ignored) {
			} catch (Exception e) {
				event.setWarnMessage("根据responseCode设置日志successful属性时，发生异常！" + ExceptionUtil.toDesc(e));
				log.warn("根据responseCode设置日志successful属性时，发生异常！", e);
			}
		} catch (Throwable throwable) {
			event.setWarnMessage("(后)收集feign执行日志异常: " + ExceptionUtil.toDesc(throwable));
		}
	}

	private boolean matches(String method, String url) {
		if (xlogRpcSettings != null && xlogRpcSettings.getBlackUrlPattern() != null) {
			// The blacklist check uses both the HTTP method and the full URL, including its query.
			return xlogRpcSettings.getBlackUrlPattern().matches(method, url);
		}
		return false;
	}

	private String headers2String(Map<String, Collection<String>> headers) {
		if (headers == null) {
			return null;
		}
		// Each header value becomes its own "key: value" line. For example, Accept with values a
		// and b gives "Accept: a\nAccept: b". An empty map yields an empty string.
		return headers.entrySet().stream().map(it -> {
			String key = it.getKey();
			Collection<String> value = it.getValue();
			if (value == null) {
				return null;
			}
			return value.stream().map(item -> String.format("%s: %s", key, item))
					.collect(Collectors.joining("\n"));
		}).collect(Collectors.joining("\n"));
	}

}
