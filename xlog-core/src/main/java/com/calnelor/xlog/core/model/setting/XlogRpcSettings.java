package com.calnelor.xlog.core.model.setting;

import com.calnelor.xlog.core.model.setting.common.UriPattern;

import java.util.List;

import lombok.Data;

/**
 * Outgoing HTTP calls: the text limit, the success codes and the calls left unlogged.
 */
@Data
public class XlogRpcSettings {
    private Integer limitSize;
    private List<String> successfulResponseCodes;
    private UriPattern blackUrlPattern;
}
