/*
 * Checks that XlogGlobalExceptionAdvice stores the very throwable it handles on the request and
 * returns the delegated GlobalExceptionAdvice's status 500 answer, for an Exception and an Error
 * alike.
 */
package com.calnelor.xlog.xplat.common.config;

import static org.junit.jupiter.api.Assertions.*;

import com.calnelor.common.config.exception.ExceptionResponse;
import com.calnelor.common.config.exception.GlobalExceptionAdvice;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class XlogGlobalExceptionAdviceTest {

    /**
     * The attribute that the starter's API filter reads.
     */
    static final String ATTRIBUTE = "api.request.attribute.controller.advice.exception";

    @Test
    void storesThrowableForTheApiFilter() {
        XlogGlobalExceptionAdvice advice = new XlogGlobalExceptionAdvice(new GlobalExceptionAdvice());
        // An Error is captured as well as an Exception.
        for (Throwable throwable : new Throwable[]{new IllegalStateException("no invoice"), new StackOverflowError()}) {
            // A new request for each throwable, so the attribute set for the first one cannot make
            // the second assertSame pass.
            MockHttpServletRequest request = new MockHttpServletRequest("POST", "/invoices");
            ResponseEntity<ExceptionResponse> response = advice.defaultErrorHandler(request, new MockHttpServletResponse(), throwable);

            assertSame(throwable, request.getAttribute(ATTRIBUTE));
            assertEquals(500, response.getStatusCode().value());
            // The code is the simple class name, for example IllegalStateException for the first
            // throwable.
            assertEquals(throwable.getClass().getSimpleName(), response.getBody().getCode());
            // The StackOverflowError is built without a message, so for it null is compared with
            // null.
            assertEquals(throwable.getMessage(), response.getBody().getMessage());
            assertEquals("/invoices", response.getBody().getPath());
        }
    }
}
