/*
 * Records one jOOQ statement or batch: its SQL, the result text and their sizes.
 */
package com.calnelor.xlog.core.model.impl;

import com.calnelor.xlog.core.model.LogEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A jOOQ execution, or a batch (name BATCH).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JooqLogEvent extends LogEvent {
    private String sqlCommandType;
    private String sql;
    private int sqlSize;
    private String sqlResult;
    private int sqlResultSize;
    /**
     * Boxed, so rows and batchSize stay null when not recorded.
     */
    private Integer rows;
    private Integer batchSize;
    private String batchMode;
}
