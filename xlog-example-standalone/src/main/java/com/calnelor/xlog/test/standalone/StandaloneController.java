/*
 * Exposes an HTTP POST endpoint that takes the raw request body as a string and publishes it to
 * the SELLER-INVOICE-ISSUE queue through the injected sender, then returns the send response
 * serialized as JSON.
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

	@PostMapping(value = "/standalone/send")
	public String sendMessage(@RequestBody String message) {
		Map<String, String> properties = new HashMap<>();
		// Every send carries the same fixed businessNo property, whatever the body holds.
		properties.put("businessNo", "test-businessNo");
		// The queue name matches the one the listener in this package subscribes to, so a posted
		// message can reach it.
		PubMessageResponse pubMessageResponse = messageSenderUtils.sendMsgWithConfig("SELLER-INVOICE-ISSUE", message,
				properties);
		return JSON.toJSONString(pubMessageResponse);
	}
}
