/*
 * Declares one operation that hands a map of named values to a sender.
 */
package com.calnelor.xlog.logsender.model;

import java.util.Map;

public interface BizLogSender {
    void send(Map<String, Object> data);

}
