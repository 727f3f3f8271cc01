/*
 * Copies streams in chunks; toByteArray reads a whole stream into memory through copy.
 */
package com.calnelor.xlog.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

    private IOUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Copies the whole stream through the buffer and returns the number of bytes copied.
     */
    public static int copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        // Neither stream is closed here; the caller owns both, and an empty input returns 0.
        int total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With a 4096-byte buffer, a 10000-byte stream takes three reads of data (4096, 4096,
        // 1808), then read returns -1.
        copy(in, out, new byte[4096]);
        return out.toByteArray();
    }
}
