package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * jOOQ: null counts as enabled.
 */
@Data
public class XlogJooqSettings {
    private Boolean enabled;
    private Boolean sqlEnabled;
    private Boolean sqlResultEnabled;
}
