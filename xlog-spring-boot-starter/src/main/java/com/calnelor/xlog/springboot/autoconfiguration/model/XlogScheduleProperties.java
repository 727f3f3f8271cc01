/*
 * Holds two nested schedule settings objects, each created at construction so it reads as a
 * default instance.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

@Data
public class XlogScheduleProperties {

    private XlogSpringBootScheduleProperties springBootSchedule = new XlogSpringBootScheduleProperties();

    private XlogXxlJobProperties xxlJob = new XlogXxlJobProperties();

}
