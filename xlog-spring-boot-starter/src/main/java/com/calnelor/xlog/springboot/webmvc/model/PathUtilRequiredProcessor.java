/*
 * Makes sure the request carries a parsed, cached request path, parsing it only when none is
 * cached yet.
 */
package com.calnelor.xlog.springboot.webmvc.model;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.util.ServletRequestPathUtils;

public class PathUtilRequiredProcessor {

    public void process(HttpServletRequest request){
        if (!ServletRequestPathUtils.hasParsedRequestPath(request)) {
            ServletRequestPathUtils.parseAndCache(request);
        }
    }

}
