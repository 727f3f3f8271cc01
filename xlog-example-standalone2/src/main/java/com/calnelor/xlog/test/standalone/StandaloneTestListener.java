/*
 * Registers a listener for the SELLER-INVOICE-ISSUE queue, which the controller's send1 endpoint
 * publishes to, through the GlobalMessageEventListener annotation on a Spring component; each
 * message body is logged.
 */
package com.calnelor.xlog.test.standalone;

import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;
import com.calnelor.apollo.janus.standalone.sdk.message.IGlobalMessageEventListener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class used to test annotation based global message listener sdk
 */
@Component
@GlobalMessageEventListener(queueName = "SELLER-INVOICE-ISSUE")
public class StandaloneTestListener implements IGlobalMessageEventListener{
    private static final Logger log = LoggerFactory.getLogger(StandaloneTestListener.class);

    @Override
    public boolean onMessage(String messageId, Map headers, String messageBody, String source){
        log.info("onMessage: "+messageBody);
        // Every message returns true, whatever its content.
        return true;
    }

}
