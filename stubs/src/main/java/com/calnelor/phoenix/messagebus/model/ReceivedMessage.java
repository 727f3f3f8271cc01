// Stand-in for the message bus consumer SDK's received message (not served by any registry): the
// publish code it came from, its id, content and properties.
package com.calnelor.phoenix.messagebus.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ReceivedMessage {
    private String pubCode;
    private String messageId;
    private String content;
    private Map<String, Object> properties = new HashMap<>();
}
