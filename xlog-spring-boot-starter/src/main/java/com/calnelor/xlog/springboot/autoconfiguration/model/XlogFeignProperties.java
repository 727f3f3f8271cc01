/*
 * Holds one enabled flag for the Feign integration, false unless configured.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogFeignProperties
 */
@Data
public class XlogFeignProperties {

    private boolean enabled = false;

}
