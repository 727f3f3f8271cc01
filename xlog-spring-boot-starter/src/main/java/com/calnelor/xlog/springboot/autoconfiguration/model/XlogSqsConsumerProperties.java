/*
 * Holds one switch for the SQS consumer, false unless set true.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

@Data
public class XlogSqsConsumerProperties {

    private boolean enabled = false;
}
