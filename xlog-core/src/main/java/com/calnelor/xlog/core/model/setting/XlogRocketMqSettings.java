/*
 * Groups RocketMQ settings into producer and consumer sections; both start non-null, so callers
 * need no null check.
 */
package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * RocketMQ.
 */
@Data
public class XlogRocketMqSettings {
    private XlogRocketMqProducerSettings producer = new XlogRocketMqProducerSettings();
    private XlogRocketMqConsumerSettings consumer = new XlogRocketMqConsumerSettings();
}
