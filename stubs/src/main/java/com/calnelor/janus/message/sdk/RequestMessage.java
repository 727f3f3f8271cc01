// Stand-in for the message bus SDK's message (not served by any registry): the content and the
// properties that the publisher fills and the xlog message bus listeners read.
package com.calnelor.janus.message.sdk;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class RequestMessage {
    private String content;
    private Map<String, Object> properties = new HashMap<>();

    /**
     * The business number travels as the "businessNo" property.
     */
    public void setBusinessNo(String businessNo) {
        properties.put("businessNo", businessNo);
    }
}
