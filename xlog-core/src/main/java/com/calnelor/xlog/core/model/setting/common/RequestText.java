package com.calnelor.xlog.core.model.setting.common;

import lombok.Data;

/**
 * Which request texts are logged: a request matching blackPathPattern keeps no body.
 */
@Data
public class RequestText {
    private UriPattern blackPathPattern;
}
