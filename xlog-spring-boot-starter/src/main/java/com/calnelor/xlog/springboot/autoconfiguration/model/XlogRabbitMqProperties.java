/*
 * Groups the RabbitMQ consumer and producer switches; both are created eagerly so nested keys bind
 * into existing objects.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class XlogRabbitMqProperties {

    private XlogRabbitMqConsumerProperties consumer = new XlogRabbitMqConsumerProperties();
    private XlogRabbitMqProducerProperties producer = new XlogRabbitMqProducerProperties();

}
