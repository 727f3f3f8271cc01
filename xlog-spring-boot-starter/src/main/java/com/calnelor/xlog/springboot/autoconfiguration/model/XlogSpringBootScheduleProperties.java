/*
 * Holds the xlog.schedule.spring-boot-schedule switch, which stays off unless set to true.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogSpringBootScheduleProperties (xlog.schedule.spring-boot-schedule)
 */
@Data
public class XlogSpringBootScheduleProperties {
    private boolean enabled = false;
}
