/*
 * Describes an API error reply: implementations supply the body, and the status stays 500 unless
 * overridden.
 */
package com.calnelor.xlog.springboot.webmvc.model;

import jakarta.servlet.http.HttpServletResponse;

public interface XlogApiErrorResponse {
    /**
     * 响应报文体
     */
    String getResponseBody();

    /**
     * 默认500错误码，可重写覆盖
     */
    default int getHttpStatusCode() {
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
}
