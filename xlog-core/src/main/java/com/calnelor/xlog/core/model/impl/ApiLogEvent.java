package com.calnelor.xlog.core.model.impl;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An incoming API request.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ApiLogEvent extends HttpLogEvent {
    private Map<String, List<String>> headerMap;
    private String remoteIp;
    private String testName;
    /**
     * The controller method that handles the request (class.method) and its swagger ApiOperation value.
     */
    private String entry;
    private String apiOperation;
}
