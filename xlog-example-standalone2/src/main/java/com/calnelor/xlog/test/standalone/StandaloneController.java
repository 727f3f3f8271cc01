/*
 * Exposes two POST endpoints that take the raw request body as the message, publish it through the
 * injected MessageSenderUtils with a fixed first argument and a property map, and return the
 * resulting PubMessageResponse serialized to JSON by fastjson.
 */
package com.calnelor.xlog.test.standalone;

import com.alibaba.fastjson.JSON;
import com.calnelor.apollo.janus.standalone.sdk.message.MessageSenderUtils;
import com.calnelor.apollo.janus.standalone.sdk.message.PubMessageResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class StandaloneController {

  @Autowired
  private MessageSenderUtils messageSenderUtils;


  /**
   * 发送消息
   */
  @PostMapping("/standalone/send1")
  public String sendMessage1(@RequestBody String message) {
    // The raw Map carries a fixed businessNo property alongside the body, and the first argument
    // below matches the queueName that StandaloneTestListener is registered on.
    Map properties = new HashMap<>();
    properties.put("businessNo", "test-businessNo");
    PubMessageResponse pubMessageResponse = messageSenderUtils.sendMsgWithConfig("SELLER-INVOICE-ISSUE", message, properties);
    return JSON.toJSONString(pubMessageResponse);
  }

  @PostMapping("/standalone/send2")
  public String sendMessage2(@RequestBody String message) {
    Map properties = new HashMap<>();
    properties.put("businessNo", "test-businessNo");
    // Unlike send1, the properties also carry queueName, set to the same value as the first
    // argument of the call below.
    properties.put("queueName", "dev-taxware-echo");
    PubMessageResponse pubMessageResponse = messageSenderUtils.sendMsgWithConfig("dev-taxware-echo", message, properties);
    return JSON.toJSONString(pubMessageResponse);
  }

}
