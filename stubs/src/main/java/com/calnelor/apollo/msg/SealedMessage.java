// Stand-in for the Janus MC message envelope (not served by any registry): a header (request name,
// message id, other properties) and a payload object.
package com.calnelor.apollo.msg;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class SealedMessage {
    private Header header = new Header();
    private Payload payload = new Payload();

    @Data
    public static class Header {
        private String requestName;
        private String msgId;
        private Map<String, Object> others = new HashMap<>();
    }

    @Data
    public static class Payload {
        private Object obj;
    }
}
