/*
 * Holds one HTTP exchange in both directions; the subclasses for incoming API calls, outgoing
 * calls and Elasticsearch share these fields.
 */
package com.calnelor.xlog.core.model.impl;

import com.calnelor.xlog.core.model.LogEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An HTTP exchange; texts over the limit move to object storage (HttpLogEventCompacter).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HttpLogEvent extends LogEvent {
    private String method;
    private String url;
    private String headers;
    private String userAgent;
    private String requestText;
    /**
     * An int, so 0 rather than null when no size was recorded; responseSize works the same way.
     */
    private int requestSize;
    private String requestTextUrl;
    private String httpStatus;
    private String contentType;
    private String responseHeader;
    private String responseText;
    private int responseSize;
    private String responseTextUrl;
}
