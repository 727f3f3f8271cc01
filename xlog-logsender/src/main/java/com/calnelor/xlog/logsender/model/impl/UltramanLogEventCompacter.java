/*
 * Shrinks an UltramanLogEvent by clearing a request or response text that is over the size limit.
 * Where an ObjectSender has been set, it uploads that text's UTF-8 bytes and stores the returned
 * URL in its place. The sizes come from the event's size getters, not from the strings, and other
 * event types are left unchanged. Any failure is written into the event's message instead of being
 * thrown.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.UltramanLogEvent;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogEventCompacter;
import com.calnelor.xlog.logsender.model.ObjectSender;

import java.nio.charset.StandardCharsets;

public class UltramanLogEventCompacter implements LogEventCompacter {

    /**
     * Set through setObjectSender; while it is null, oversized texts are dropped and their URL
     * fields are set to null.
     */
    private ObjectSender objectSender;

    @Override
    public void compact(LogEvent logEvent, int limitSize) {
        if(!(logEvent instanceof UltramanLogEvent)){
            return;
        }

        UltramanLogEvent event = (UltramanLogEvent) logEvent;
        try {
            int requestSize = event.getRequestSize();
            int responseSize = event.getResponseSize();
            // Both texts are read before any setter runs, so the upload sends the original content
            // even after the field is cleared.
            String requestStr = event.getRequestText();
            String responseStr = event.getResponseText();

            // Each text that is over the limit on its own is offloaded; the combined size is
            // checked only when neither is.
            if ((requestSize > limitSize) && (responseSize > limitSize)) {
                event.setRequestText(null);
                event.setResponseText(null);

                event.setRequestTextUrl(objectSender != null
                        ? objectSender.send(requestStr.getBytes(StandardCharsets.UTF_8), "json")
                        : null);
                event.setResponseTextUrl(objectSender != null
                        ? objectSender.send(responseStr.getBytes(StandardCharsets.UTF_8), "json")
                        : null);

            } else if (requestSize > limitSize) {
                event.setRequestText(null);
                event.setRequestTextUrl(objectSender != null
                        ? objectSender.send(requestStr.getBytes(StandardCharsets.UTF_8), "json")
                        : null);

            } else if (responseSize > limitSize) {
                event.setResponseText(null);
                event.setResponseTextUrl(objectSender != null
                        ? objectSender.send(responseStr.getBytes(StandardCharsets.UTF_8), "json")
                        : null);

            } else if (requestSize + responseSize > limitSize) {
                // Together too large: offload only the larger of the two texts
                if (requestSize > responseSize) {
                    event.setRequestText(null);
                    event.setRequestTextUrl(objectSender != null
                            ? objectSender.send(requestStr.getBytes(StandardCharsets.UTF_8), "json")
                            : null);
                } else {
                    // A tie also lands here: with limit 100 and both sizes 60, the sum is 120, so
                    // the response is offloaded and the request is kept.
                    event.setResponseText(null);
                    event.setResponseTextUrl(objectSender != null
                            ? objectSender.send(responseStr.getBytes(StandardCharsets.UTF_8), "json")
                            : null);
                }
            }
        }catch (Throwable e){
            // Catching Throwable lets the event still go out, with the error as its message;
            // fields cleared before the failure stay cleared.
            event.setMessage(String.format("[%s]处理日志时异常: %s", this.getClass().getSimpleName(), ExceptionUtil.toDesc(e)));
        }
    }

    @Override
    public void setObjectSender(ObjectSender sender) {
        // Must be set before compact runs, or oversized texts are dropped without being uploaded.
        this.objectSender = sender;
    }
}
