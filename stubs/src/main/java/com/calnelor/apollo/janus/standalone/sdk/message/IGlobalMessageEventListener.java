// Stand-in for the Janus standalone SDK's listener interface (not served by any registry): true
// acknowledges the message.
package com.calnelor.apollo.janus.standalone.sdk.message;

import java.util.Map;

public interface IGlobalMessageEventListener {

    boolean onMessage(String messageId, Map headers, String messageBody, String source);
}
