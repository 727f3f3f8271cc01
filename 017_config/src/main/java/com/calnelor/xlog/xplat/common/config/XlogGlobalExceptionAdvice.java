package com.calnelor.xlog.xplat.common.config;

import com.calnelor.common.config.exception.ExceptionResponse;
import com.calnelor.common.config.exception.GlobalExceptionAdvice;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * xlog 异常处理收口
 */
public class XlogGlobalExceptionAdvice {

    private final GlobalExceptionAdvice globalExceptionAdvice;

    @Autowired
    public XlogGlobalExceptionAdvice(GlobalExceptionAdvice globalExceptionAdvice) {
        this.globalExceptionAdvice = globalExceptionAdvice;
    }

    /**
     * Matches every Throwable, including Errors, not only Exceptions.
     */
    @ExceptionHandler(Throwable.class)
    public ResponseEntity<ExceptionResponse> defaultErrorHandler(HttpServletRequest req, HttpServletResponse resp, Throwable throwable) {
        // Stored before delegating so code running later in the same request can read the original
        // throwable; the response itself comes from the shared handler.
        req.setAttribute("xlog.api.exception-handler.throwable", throwable);
        return globalExceptionAdvice.defaultErrorHander(req, resp, throwable);
    }

}
