/*
 * Groups RabbitMQ settings under a producer section that starts non-null.
 */
package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * RabbitMQ.
 */
@Data
public class XlogRabbitMqSettings {
    private XlogRabbitMqProducerSettings producer = new XlogRabbitMqProducerSettings();
}
