/*
 * Holds one enabled flag for the OkHttp integration, false by default.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogOkHttpProperties
 */
@Data
public class XlogOkHttpProperties {

    private boolean enabled = false;

}
