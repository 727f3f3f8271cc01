package com.calnelor.xlog.core.utils;

import org.apache.commons.lang3.StringUtils;

public class ApplicationUtil {

    private ApplicationUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The environment the application runs in: the system property "env", else the environment
     * variable "ENV", else "unknown".
     */
    public static String getEnv() {
        return StringUtils.defaultIfBlank(System.getProperty("env"), StringUtils.defaultIfBlank(System.getenv("ENV"), "unknown"));
    }
}
