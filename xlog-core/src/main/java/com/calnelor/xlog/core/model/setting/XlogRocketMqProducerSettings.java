package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * RocketMQ producer.
 */
@Data
public class XlogRocketMqProducerSettings {
}
