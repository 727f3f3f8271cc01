/*
 * Holds one enabled flag for the message bus producer side, defaulting to false.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogMessageBusProducerProperties
 */
@Data
public class XlogMessageBusProducerProperties {

    private boolean enabled = false;

}
