/*
 * Registers a listener on the taxware-echo queue by extending the result-returning abstract
 * listener, so the handler answers with an AckTuple instead of a bare boolean; each message body
 * is logged before the reply.
 */
package com.calnelor.xlog.test.standalone;

import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;
import com.calnelor.apollo.janus.standalone.sdk.message.AbsGlobalMessageEventWithResultListener;
import com.calnelor.apollo.janus.standalone.sdk.message.AckTuple;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class used to test annotation based global message listener sdk
 */
@Component
@GlobalMessageEventListener(queueName = "taxware-echo")
public class StandaloneTestListener2 extends AbsGlobalMessageEventWithResultListener{
    private static final Logger log = LoggerFactory.getLogger(StandaloneTestListener2.class);

    @Override
    public AckTuple<Boolean, String> onMessageWithResult(String messageId, Map headers, String messageBody, String source) {
        log.info("onMessageWithResult: "+messageBody);
        // Every message gets the same reply: a true flag paired with the text ok.
        return new AckTuple<>(true, "ok");
    }

}
