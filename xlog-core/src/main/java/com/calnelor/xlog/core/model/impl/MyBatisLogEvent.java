package com.calnelor.xlog.core.model.impl;

import com.calnelor.xlog.core.model.LogEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A MyBatis statement; SQL or result over the limit moves to object storage (MyBatisLogEventCompacter).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MyBatisLogEvent extends LogEvent {
    private String resourceFile;
    private String sqlCommandType;
    private String sql;
    private int sqlSize;
    private String sqlUrl;
    private String parameters;
    private String plugins;
    private String sqlResult;
    private int sqlResultSize;
    private String sqlResultUrl;
}
