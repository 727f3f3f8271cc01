/*
 * Builds random identifiers and MD5 digests as hex text.
 */
package com.calnelor.xlog.core.utils;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

public class IDUtil {

    private IDUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static String genUUID32() {
        // A random UUID's 36 characters, less its four hyphens, leave 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Lower-case hex MD5 of the data; null when there is no data.
     */
    public static String getMD5(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            // Any failure of the digest lookup yields null, the same result as missing data.
            return null;
        }
    }
}
