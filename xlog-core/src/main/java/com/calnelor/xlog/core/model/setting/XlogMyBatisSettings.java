package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * MyBatis: null falls back to the starter's properties.
 */
@Data
public class XlogMyBatisSettings {
    private Boolean enabled;
    private Boolean sqlEnabled;
    private Boolean sqlResultEnabled;
}
