/*
 * Holds one on/off switch with Lombok-generated getter and setter.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

@Data
public class XlogRestTemplateProperties {

    /**
     * Stays false unless configuration sets it.
     */
    private boolean enabled = false;

}
