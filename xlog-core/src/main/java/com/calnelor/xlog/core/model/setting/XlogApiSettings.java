package com.calnelor.xlog.core.model.setting;

import java.util.List;

import lombok.Data;

/**
 * Incoming API requests: which URLs are logged (regular expressions on the URI), the text limit and the success codes.
 */
@Data
public class XlogApiSettings {
    private Integer limitSize;
    private List<String> successfulResponseCodes;
    private String urlPattern;
    private String blackUrlPattern;
}
