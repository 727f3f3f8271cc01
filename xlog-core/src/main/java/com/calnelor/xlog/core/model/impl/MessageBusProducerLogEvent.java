package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message published to the message bus.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MessageBusProducerLogEvent extends MqLogEvent {
    private String businessNo;
}
