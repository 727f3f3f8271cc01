/*
 * Decodes a JWT's payload segment into TenantInfo and records the header name the token came from.
 */
package com.calnelor.xlog.core.utils;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.core.model.TenantInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JwtUtil {

    private JwtUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Reads the tenant from the token's payload segment (the second, Base64URL-encoded JSON).
     */
    public static TenantInfo calc(String headerName, String token) {
        // The dot is escaped because split takes a regular expression.
        String[] segments = token.split("\\.");
        if (segments.length < 2) {
            return null;
        }
        // Maps the standard Base64 characters + and / to their URL-safe forms and drops = padding,
        // so tokens in either encoding decode.
        String payload = new String(Base64.getUrlDecoder().decode(segments[1].replace('+', '-').replace('/', '_').replace("=", "")), StandardCharsets.UTF_8);
        TenantInfo tenantInfo = JSON.parseObject(payload, TenantInfo.class);
        if (tenantInfo != null) {
            tenantInfo.setTokenName(headerName);
        }
        return tenantInfo;
    }
}
