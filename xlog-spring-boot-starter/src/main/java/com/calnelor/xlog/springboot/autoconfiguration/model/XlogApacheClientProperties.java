/*
 * Holds one enabled flag for the Apache client integration, false by default.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogApacheClientProperties
 */
@Data
public class XlogApacheClientProperties {

    private boolean enabled = false;

}
