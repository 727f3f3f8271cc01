// Stand-in for the common-config global exception handler (not served by any registry): answers any
// throwable with status 500 and an ExceptionResponse naming the exception type, its message and the
// request path.
package com.calnelor.common.config.exception;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionAdvice {

    @ExceptionHandler(Throwable.class)
    public ResponseEntity<ExceptionResponse> defaultErrorHander(HttpServletRequest request, HttpServletResponse response, Throwable throwable) {
        ExceptionResponse body = new ExceptionResponse(throwable.getClass().getSimpleName(), throwable.getMessage(), request.getRequestURI());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(body);
    }
}
