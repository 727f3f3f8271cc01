package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A message consumed through the Janus standalone SDK.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StandaloneConsumerLogEvent extends MqLogEvent {
    private String source;
}
