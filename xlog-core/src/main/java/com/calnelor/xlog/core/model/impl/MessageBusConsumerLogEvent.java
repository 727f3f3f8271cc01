package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message consumed from the message bus.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MessageBusConsumerLogEvent extends MqLogEvent {
    private String businessNo;
}
