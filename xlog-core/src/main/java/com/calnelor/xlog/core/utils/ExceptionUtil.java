package com.calnelor.xlog.core.utils;

public class ExceptionUtil {

    private ExceptionUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * One line for a message: the class name and the message, e.g. "java.io.IOException: closed".
     */
    public static String toDesc(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        return throwable.getMessage() == null ? throwable.getClass().getName()
                : throwable.getClass().getName() + ": " + throwable.getMessage();
    }
}
