/*
 * Holds one enabled flag for the message bus consumer side, defaulting to false.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogMessageBusConsumerProperties
 */
@Data
public class XlogMessageBusConsumerProperties {

    private boolean enabled = false;

}
