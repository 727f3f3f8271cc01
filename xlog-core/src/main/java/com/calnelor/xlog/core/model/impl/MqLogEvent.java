package com.calnelor.xlog.core.model.impl;

import com.calnelor.xlog.core.model.LogEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message sent or consumed; a text over the limit moves to object storage (MqLogEventCompacter).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MqLogEvent extends LogEvent {
    private String messageId;
    private String messageText;
    private int messageTextSize;
    private String messageTextUrl;
    private String messageProperties;
}
