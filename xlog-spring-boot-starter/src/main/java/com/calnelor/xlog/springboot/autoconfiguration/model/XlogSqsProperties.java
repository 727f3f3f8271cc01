/*
 * Pairs consumer and producer SQS settings; both start as default instances whose enabled switches
 * are false.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

@Data
public class XlogSqsProperties {

    private XlogSqsConsumerProperties consumer = new XlogSqsConsumerProperties();

    private XlogSqsProducerProperties producer = new XlogSqsProducerProperties();
}
