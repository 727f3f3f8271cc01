/*
 * Catches any Throwable that reaches Spring MVC, stores it on the request, then passes the
 * request, response and throwable to the shared GlobalExceptionAdvice and returns its
 * ResponseEntity unchanged.
 */
package com.calnelor.xlog.xplat.common.config;

import com.calnelor.common.config.exception.ExceptionResponse;
import com.calnelor.common.config.exception.GlobalExceptionAdvice;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * xlog 异常处理收口
 */
@RestControllerAdvice
public class XlogGlobalExceptionAdvice {

    /**
     * Shared handler that produces the error response; this class only adds the request attribute.
     */
    private final GlobalExceptionAdvice globalExceptionAdvice;

    @Autowired
    public XlogGlobalExceptionAdvice(GlobalExceptionAdvice globalExceptionAdvice) {
        this.globalExceptionAdvice = globalExceptionAdvice;
    }

    /**
     * Throwable is the broadest type, so this handler catches errors as well as exceptions.
     */
    @ExceptionHandler(Throwable.class)
    public ResponseEntity<ExceptionResponse> defaultErrorHandler(HttpServletRequest req, HttpServletResponse resp, Throwable throwable) {
        // Set before delegating, so the throwable is already on the request when the shared
        // handler runs.
        req.setAttribute("api.request.attribute.controller.advice.exception", throwable);
        return globalExceptionAdvice.defaultErrorHander(req, resp, throwable);
    }

}
