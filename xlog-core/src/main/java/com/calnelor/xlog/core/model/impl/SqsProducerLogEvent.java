package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message sent to SQS.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SqsProducerLogEvent extends MqLogEvent {
}
