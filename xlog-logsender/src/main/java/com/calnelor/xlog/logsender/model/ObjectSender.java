/*
 * Sends bytes with a type tag and returns a string result.
 */
package com.calnelor.xlog.logsender.model;

public interface ObjectSender {
    String send(byte[] data, String type);
}
