package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * RocketMQ consumer.
 */
@Data
public class XlogRocketMqConsumerSettings {
}
