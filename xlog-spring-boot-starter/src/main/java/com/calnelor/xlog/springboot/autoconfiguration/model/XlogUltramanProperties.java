/*
 * Holds one boolean switch with Lombok accessors, false until set true.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

@Data
public class XlogUltramanProperties {

    private boolean enabled = false;
}
