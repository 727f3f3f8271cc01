package com.calnelor.xlog.core.model.impl;

import com.calnelor.xlog.core.model.LogEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The xlog, Spring Boot and Java versions of an application, with its settings.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class XlogVersionEvent extends LogEvent {
    private String setting;
    private String xlogVersion;
    private String springbootVersion;
    private String javaVersion;
}
