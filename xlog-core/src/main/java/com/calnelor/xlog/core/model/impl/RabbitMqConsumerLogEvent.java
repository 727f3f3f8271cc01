package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message consumed from RabbitMQ.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RabbitMqConsumerLogEvent extends MqLogEvent {
}
