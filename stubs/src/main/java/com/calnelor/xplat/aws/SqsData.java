// Stand-in for the xplat AWS SDK's SQS message (not served by any registry): what is sent to a
// queue and what a listener receives from it.
package com.calnelor.xplat.aws;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class SqsData {
    private String queueName;
    private String messageId;
    private String body;
    /**
     * FIFO queues only.
     */
    private String messageGroupId;
    private Map<String, String> attributes = new HashMap<>();
}
