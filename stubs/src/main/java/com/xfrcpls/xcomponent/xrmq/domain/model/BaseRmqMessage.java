// Stand-in for the xrmq component's message envelope (not served by any registry): the JSON body
// of a RocketMQ message that the xlog RocketMQ listeners parse, with only the members they read.
package com.xfrcpls.xcomponent.xrmq.domain.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class BaseRmqMessage {
    private String body;
    private Map<String, String> properties = new HashMap<>();
}
