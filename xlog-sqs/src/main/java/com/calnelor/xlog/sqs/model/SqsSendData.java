package com.calnelor.xlog.sqs.model;

import java.util.Map;

import lombok.Data;

/**
 * One SQS send: the queue name, a text or a binary body, and the message properties.
 */
@Data
public class SqsSendData {
    private String queueName;
    private String messageText;
    private byte[] messageBytes;
    private Map properties;
}
