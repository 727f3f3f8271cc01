/*
 * Adds the exchange and routing key the message was sent with to the common message fields.
 */
package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message sent to RabbitMQ.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RabbitMqProducerLogEvent extends MqLogEvent {
    private String exchange;
    private String routingKey;
}
