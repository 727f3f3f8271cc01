package com.calnelor.xlog.core.model.impl;

import com.calnelor.xlog.core.model.LogEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An Ultraman call; texts over the limit move to object storage (UltramanLogEventCompacter).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UltramanLogEvent extends LogEvent {
    private String requestText;
    private int requestSize;
    private String requestTextUrl;
    private String responseText;
    private int responseSize;
    private String responseTextUrl;
}
