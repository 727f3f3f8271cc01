package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message sent through Janus MC.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JanusProducerLogEvent extends MqLogEvent {
}
