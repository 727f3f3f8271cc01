/*
 * Exposes an HTTP POST endpoint that wraps the raw request body in a message, publishes it to a
 * fixed topic through the message bus client, and returns the client's response serialized as
 * JSON.
 */
package com.calnelor.xlog.test.messagebus;

import com.alibaba.fastjson.JSON;
import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.janus.message.sdk.RequestMessage;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * General test for message bus.
 *
 */
@RestController
public class MessageBusController {

    private final MBClient mbClient;

    /**
     * Built once per controller from the message-bus.url and message-bus.token properties; all
     * requests reuse this client.
     */
    @Autowired
    public MessageBusController(@Value("${message-bus.url}") String mbUrl, @Value("${message-bus.token}") String mbToken) {
        // message bus sdk
        this.mbClient = MBClient.getInstance(mbUrl, mbToken);
    }

    @PostMapping("/message-bus/send")
    public String testSend(@RequestBody String requestBody) {

        RequestMessage requestMessage = new RequestMessage();
        // Every published message carries this same fixed business number; the body goes in
        // unchanged as content.
        requestMessage.setBusinessNo("test-businessNo");
        requestMessage.setContent(requestBody);

        PubRequest pubRequest = new PubRequest("SELLER-INVOICE-ISSUE", requestMessage);
        PubResponse pubResponse = mbClient.pub(pubRequest);

        return JSON.toJSONString(pubResponse);
    }
}
