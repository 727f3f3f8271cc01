/*
 * Three independent flags, all false by default: one general MyBatis switch plus separate
 * sqlEnabled and sqlResultEnabled switches.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogMyBatisProperties
 */
@Data
public class XlogMyBatisProperties {

    private boolean enabled = false;
    private boolean sqlEnabled = false;
    private boolean sqlResultEnabled = false;

}
