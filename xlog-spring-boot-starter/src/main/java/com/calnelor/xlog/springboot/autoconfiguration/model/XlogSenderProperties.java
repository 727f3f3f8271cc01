/*
 * Holds nested Kafka and mock sender settings; Lombok generates the accessors, and both start as
 * fresh instances.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

@Data
public class XlogSenderProperties {

    private XlogKafkaSenderProperties kafka = new XlogKafkaSenderProperties();

    private XlogMockSenderProperties mock = new XlogMockSenderProperties();
}
