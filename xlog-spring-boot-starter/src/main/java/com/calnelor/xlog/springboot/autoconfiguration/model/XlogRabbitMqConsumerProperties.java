/*
 * Single switch for the RabbitMQ consumer side, off by default.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class XlogRabbitMqConsumerProperties {

    private boolean enabled = false;

}
