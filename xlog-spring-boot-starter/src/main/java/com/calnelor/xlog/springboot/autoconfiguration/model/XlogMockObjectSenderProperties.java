/*
 * Holds one enabled flag for the mock object sender, false by default.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogMockObjectSenderProperties
 */
@Data
public class XlogMockObjectSenderProperties {

    private boolean enabled = false;
    
}
