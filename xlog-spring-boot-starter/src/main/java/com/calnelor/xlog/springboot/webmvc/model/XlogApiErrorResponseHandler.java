package com.calnelor.xlog.springboot.webmvc.model;

import com.calnelor.xlog.core.model.impl.ApiLogEvent;

/**
 * Builds the error response from the API log event and its exception.
 */
public interface XlogApiErrorResponseHandler {
    /**
     * 根据ApiLogEvent以及异常，生成XlogApiErrorResponse对象
     * @param event 日志事件
     * @param ex    异常
     * @return XlogApiErrorResponse
     */
    XlogApiErrorResponse handle(ApiLogEvent event, Throwable ex);
}
