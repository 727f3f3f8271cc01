// Stand-in for the Janus standalone SDK's listener base that answers with a result (not served by
// any registry): the AckTuple's status acknowledges the message.
package com.calnelor.apollo.janus.standalone.sdk.message;

import java.util.Map;

public abstract class AbsGlobalMessageEventWithResultListener {

    public abstract AckTuple<Boolean, String> onMessageWithResult(String messageId, Map headers, String messageBody, String source);
}
