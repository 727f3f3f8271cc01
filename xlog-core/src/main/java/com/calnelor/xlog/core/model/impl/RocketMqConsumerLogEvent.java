/*
 * Adds RocketMQ consumer details to the common message fields: tags, keys, delay level, queue,
 * consume status and redelivery count.
 */
package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message consumed from RocketMQ.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RocketMqConsumerLogEvent extends MqLogEvent {
    private String tags;
    private String keys;
    private String delayLevel;
    /**
     * An int, so 0 when never set.
     */
    private int reconsumeTimes;
    private String consumeQueue;
    private String consumeStatus;
}
