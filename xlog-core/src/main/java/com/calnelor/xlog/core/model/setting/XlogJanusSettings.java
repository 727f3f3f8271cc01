/*
 * Holds the text limit for Janus MC producer events; null when unset.
 */
package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * Janus MC producer.
 */
@Data
public class XlogJanusSettings {
    private Integer limitSize;
}
