/*
 * Shrinks an HTTP log event whose request or response body is over a size limit. It clears the
 * oversized text and stores the URL returned by the object sender in its place. The decision uses
 * the sizes recorded on the event, not the lengths of the texts. When neither body alone is over
 * the limit but their sum is, only the larger body moves out, and a tie moves the response.
 * Without a sender set through setObjectSender the URL becomes null, so the text is dropped. Other
 * event types pass through unchanged.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.HttpLogEvent;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogEventCompacter;
import com.calnelor.xlog.logsender.model.ObjectSender;

import java.nio.charset.StandardCharsets;

public class HttpLogEventCompacter implements LogEventCompacter {
    private ObjectSender objectSender;

    @Override
    public void compact(LogEvent event, int limitSize) {
        if (!(event instanceof HttpLogEvent)) {
            return;
        }
        final HttpLogEvent httpLog = (HttpLogEvent) event;
        try {
            final int requestSize = httpLog.getRequestSize();
            final int responseSize = httpLog.getResponseSize();

            final String requestText = httpLog.getRequestText();
            final String responseText = httpLog.getResponseText();
            // Example with a limit of 100: request 150 and response 200 move out together; request
            // 150 and response 50 move only the request; request 60 and response 70 sum to 130 and
            // move the response; request 40 and response 30 sum to 70 and stay inline. All checks
            // are strict, so a size equal to the limit is kept.
            if (requestSize > limitSize && responseSize > limitSize) {
                //如果请求和响应体均大于限定值
                //请求和响应文本置空，设定新的获取文本的URL
                httpLog.setRequestText(null);
                httpLog.setResponseText(null);
                // The field is cleared before sending, but the local copy still holds the text, so
                // the upload gets the full body as UTF-8 tagged "json".
                httpLog.setRequestTextUrl(objectSender != null ? objectSender.send(requestText.getBytes(StandardCharsets.UTF_8), "json") : null);
                httpLog.setResponseTextUrl(objectSender != null ? objectSender.send(responseText.getBytes(StandardCharsets.UTF_8), "json") : null);
            } else if (requestSize > limitSize) {
                //如果只是请求文本大于限定值
                //请求文本置空，设定新的获取文本的URL
                httpLog.setRequestText(null);
                httpLog.setRequestTextUrl(objectSender != null ? objectSender.send(requestText.getBytes(StandardCharsets.UTF_8), "json") : null);
            } else if (responseSize > limitSize) {
                //如果只是响应文本大于限定值
                //响应文本置空，设定新的获取文本的URL
                httpLog.setResponseText(null);
                httpLog.setResponseTextUrl(objectSender != null ? objectSender.send(responseText.getBytes(StandardCharsets.UTF_8), "json") : null);
            } else if (requestSize + responseSize > limitSize) {
                //请求和响应文本未大于限定值，但是总和大于限定值
                if (requestSize > responseSize) {
                    //请求文本置空，设定新的获取文本的URL
                    httpLog.setRequestText(null);
                    httpLog.setRequestTextUrl(objectSender != null ? objectSender.send(requestText.getBytes(StandardCharsets.UTF_8), "json") : null);
                } else {
                    //响应文本置空，设定新的获取文本的URL
                    httpLog.setResponseText(null);
                    httpLog.setResponseTextUrl(objectSender != null ? objectSender.send(responseText.getBytes(StandardCharsets.UTF_8), "json") : null);
                }
            }
        } catch (Throwable th) {
            // Any failure is written into the event's message, replacing it, so compact never
            // throws; fields changed before the failure stay changed.
            httpLog.setMessage(String.format("[%s]处理日志时异常: %s", this.getClass().getSimpleName(), ExceptionUtil.toDesc(th)));
        }
    }

    @Override
    public void setObjectSender(ObjectSender objectSender) {
        this.objectSender = objectSender;
    }
}
