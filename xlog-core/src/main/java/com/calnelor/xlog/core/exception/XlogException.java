/*
 * Unchecked exception carrying only a message; create does the same as the constructor.
 */
package com.calnelor.xlog.core.exception;

public class XlogException extends RuntimeException {

    public XlogException(String message) {
        super(message);
    }

    public static XlogException create(String message) {
        return new XlogException(message);
    }
}
