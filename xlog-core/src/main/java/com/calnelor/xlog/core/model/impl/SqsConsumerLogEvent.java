package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message consumed from SQS.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SqsConsumerLogEvent extends MqLogEvent {
}
