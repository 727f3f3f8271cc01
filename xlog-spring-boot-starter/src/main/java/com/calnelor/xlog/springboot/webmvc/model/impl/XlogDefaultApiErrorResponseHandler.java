/*
 * Builds the error reply for a failed API call by putting a description of the exception into a
 * StandardResponseDTO and serializing it to JSON with fastjson2.
 */
package com.calnelor.xlog.springboot.webmvc.model.impl;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.core.model.StandardResponseDTO;
import com.calnelor.xlog.core.model.impl.ApiLogEvent;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.springboot.webmvc.model.XlogApiErrorResponse;
import com.calnelor.xlog.springboot.webmvc.model.XlogApiErrorResponseHandler;

/**
 * Used when the application defines no XlogApiErrorResponseHandler: status 500 and a
 * StandardResponseDTO body whose message describes the exception.
 */
public class XlogDefaultApiErrorResponseHandler implements XlogApiErrorResponseHandler {

    @Override
    public XlogApiErrorResponse handle(ApiLogEvent event, Throwable ex) {
        StandardResponseDTO body = new StandardResponseDTO();
        // This "500" is a code inside the JSON body and is separate from the HTTP status, which
        // this method never sets, so the response keeps its own default.
        body.setCode("500");
        body.setMessage(ExceptionUtil.toDesc(ex));
        XlogDefaultApiErrorResponse errorResponse = new XlogDefaultApiErrorResponse();
        // The reply stores the JSON text, not the DTO, so later steps write the string exactly as
        // produced here.
        errorResponse.setResponseBody(JSON.toJSONString(body));
        return errorResponse;
    }
}
