// Stand-in for the message bus SDK's publish response (not served by any registry).
package com.calnelor.janus.message.sdk.response;

import lombok.Data;

@Data
public class PubResponse {
    private Boolean success;
    private String messageId;
    private String error;
}
