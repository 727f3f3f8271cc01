package com.calnelor.xlog.core.model.impl;

import com.calnelor.xlog.core.model.LogEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An XXL-Job run; name is the @XxlJob value.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class XxlJobLogEvent extends LogEvent {
    private String requestText;
    private int requestSize;
    private String responseText;
    private int responseSize;
}
