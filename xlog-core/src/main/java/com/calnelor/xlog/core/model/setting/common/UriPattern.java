package com.calnelor.xlog.core.model.setting.common;

import java.util.regex.Pattern;

import lombok.Data;

/**
 * Regular expressions that a whole URL (or path) and, when set, its HTTP method must match.
 */
@Data
public class UriPattern {
    private String urlPattern;
    private String methodPattern;

    public boolean matches(String method, String url) {
        if (urlPattern == null || url == null || !Pattern.matches(urlPattern, url)) {
            return false;
        }
        return methodPattern == null || (method != null && Pattern.compile(methodPattern, Pattern.CASE_INSENSITIVE).matcher(method).matches());
    }
}
