/*
 * Wraps the standalone consumer settings, created eagerly so its switch starts false.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

@Data
public class XlogStandaloneProperties {

    private XlogStandaloneConsumerProperties consumer = new XlogStandaloneConsumerProperties();
}
