// Stand-in for the Janus standalone SDK's send response (not served by any registry).
package com.calnelor.apollo.janus.standalone.sdk.message;

import lombok.Data;

@Data
public class PubMessageResponse {
    private boolean success;
    private String messageId;
    private String errorMessage;
}
