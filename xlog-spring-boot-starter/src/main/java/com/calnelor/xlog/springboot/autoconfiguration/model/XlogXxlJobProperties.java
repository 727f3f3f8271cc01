/*
 * Holds the xlog.schedule.xxl-job switch; it is off unless set to true.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogXxlJobProperties (xlog.schedule.xxl-job)
 */
@Data
public class XlogXxlJobProperties {
    private boolean enabled = false;
}
