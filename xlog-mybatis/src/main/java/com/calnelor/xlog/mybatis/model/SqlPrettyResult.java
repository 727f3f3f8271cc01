/*
 * Carries one SQL formatting outcome: rewritten SQL, a parameters string, and plugin names
 * starting as an empty list.
 */
package com.calnelor.xlog.mybatis.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * SqlPrettyUtil 的结果：内联参数后的 SQL、批量时的参数 JSON、识别出的插件。
 */
@Data
public class SqlPrettyResult {
    private String sql;
    private String parameters;
    private List<String> plugins = new ArrayList<>();
}
