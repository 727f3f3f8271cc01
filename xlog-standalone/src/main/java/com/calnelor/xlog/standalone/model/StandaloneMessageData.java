package com.calnelor.xlog.standalone.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One message handed to a standalone listener: the queue name and the listener's arguments.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StandaloneMessageData {
    private String name;
    private String messageId;
    private Map headers;
    private String messageBody;
    private String source;
}
