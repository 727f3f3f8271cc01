package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogApiProperties (xlog.api)
 */
@Data
public class XlogApiProperties {
    /**
     * Off by default; xlog.api.enabled=true registers the request log filter.
     */
    private boolean enabled = false;
    /**
     * Regular expression on the request URI; the live XlogSettings pattern takes precedence.
     */
    private String urlPattern;
}
