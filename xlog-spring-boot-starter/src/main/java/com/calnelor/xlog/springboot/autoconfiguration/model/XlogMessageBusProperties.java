/*
 * Groups producer and consumer settings; both are created eagerly, so their getters never return
 * null unless a setter replaces them.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogMessageBusProperties
 */
@Data
public class XlogMessageBusProperties {

    private XlogMessageBusProducerProperties producer = new XlogMessageBusProducerProperties();
    private XlogMessageBusConsumerProperties consumer = new XlogMessageBusConsumerProperties();

}
