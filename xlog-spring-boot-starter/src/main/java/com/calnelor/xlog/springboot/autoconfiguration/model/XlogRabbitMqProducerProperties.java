/*
 * Single switch for the RabbitMQ producer side, off by default.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class XlogRabbitMqProducerProperties {

    private boolean enabled = false;

}
