/*
 * Adds RocketMQ send details to the common message fields: tags, keys, send mode, delay level,
 * queue and send status.
 */
package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message sent to RocketMQ.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RocketMqProducerLogEvent extends MqLogEvent {
    private String tags;
    private String keys;
    private String mode;
    private String delayLevel;
    private String consumeQueue;
    private String sendStatus;
}
