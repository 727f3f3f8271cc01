/*
 * Accepts bytes with a type tag and returns a string result.
 */
package com.calnelor.xlog.logsender.model;

public interface ObjectAppender {
    String offer(byte[] data, String type);
}
