package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogSettingProperties (xlog.setting): where the live XlogSettings come from
 */
@Data
public class XlogSettingProperties {
    /**
     * URL of the YAML that XlogRemoteSettingWorkerImpl pulls.
     */
    private String url;
    /**
     * Seconds between two pulls of the url (at least 15).
     */
    private int pollingSeconds = 60;
    /**
     * Apollo namespace of the YAML (e.g. xlog.yml), read by XlogApolloSettingWorkerImpl.
     */
    private String namespaceName;
}
