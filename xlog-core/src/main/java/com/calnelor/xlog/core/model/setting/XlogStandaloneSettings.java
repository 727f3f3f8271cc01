/*
 * Groups Janus standalone SDK settings under a consumer section that starts non-null.
 */
package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * Janus standalone SDK.
 */
@Data
public class XlogStandaloneSettings {
    private XlogStandaloneConsumerSettings consumer = new XlogStandaloneConsumerSettings();
}
