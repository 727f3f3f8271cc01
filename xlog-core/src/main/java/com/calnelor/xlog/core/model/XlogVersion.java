/*
 * Reads the build-written version from the classpath resource on every call to get; nothing is
 * cached.
 */
package com.calnelor.xlog.core.model;

import java.io.InputStream;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * The xlog version, written into xlog-version.properties by the build.
 */
public class XlogVersion {

    @SneakyThrows
    public String get() {
        Properties properties = new Properties();
        try (InputStream in = XlogVersion.class.getResourceAsStream("/xlog-version.properties")) {
            properties.load(in);
        }
        // Null when the file has no "version" key.
        return properties.getProperty("version");
    }
}
