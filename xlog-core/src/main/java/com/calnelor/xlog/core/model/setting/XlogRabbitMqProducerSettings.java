package com.calnelor.xlog.core.model.setting;

import java.util.List;

import lombok.Data;

/**
 * RabbitMQ producer: blackNames lists the exchanges and routing keys left unlogged.
 */
@Data
public class XlogRabbitMqProducerSettings {
    private List<String> blackNames;
}
