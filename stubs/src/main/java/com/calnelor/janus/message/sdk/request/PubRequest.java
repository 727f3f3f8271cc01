// Stand-in for the message bus SDK's publish request (not served by any registry): the publish
// code (the topic) and the message.
package com.calnelor.janus.message.sdk.request;

import com.calnelor.janus.message.sdk.RequestMessage;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PubRequest {
    private String pubCode;
    private RequestMessage requestMessage;
}
