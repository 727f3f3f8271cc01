/*
 * Holds one switch for the SQS producer, false until set true.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

@Data
public class XlogSqsProducerProperties {

    private boolean enabled = false;
}
