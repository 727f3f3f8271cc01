/*
 * Posts a JSON body to the running app's message-bus send endpoint on a random port, then drains
 * the shared appender until it holds both an API event and a message-bus producer event. It checks
 * that the producer event carries the queue name, the exact body, the business number, the
 * returned message id and the store name. It also checks that the producer event shares its trace
 * id with the API event. The injected LogAppender is cast to MockLogAppender, so the test context
 * must supply that implementation.
 */
package com.calnelor.xlog.test.messagebus;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.ApiLogEvent;
import com.calnelor.xlog.core.model.impl.MessageBusProducerLogEvent;
import com.calnelor.xlog.logsender.model.LogAppender;
import com.calnelor.xlog.logsender.model.impl.MockLogAppender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MessageBusApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LogAppender logAppender;

    @Test
    void sendPublishesAndRecordsProducerAndApiEvents() throws InterruptedException {
        String body = "{\"invoiceNo\":\"00000001\"}";
        JSONObject response = JSON.parseObject(rest.postForObject("/message-bus/send", body, String.class));
        assertThat(response.getBoolean("success")).isTrue();
        assertThat(response.getString("messageId")).isNotBlank();

        Map<Class<?>, LogEvent> events = new HashMap<>();
        // The loop ends once both classes are keys or poll returns null. A later event of an
        // already seen class replaces the earlier one, so the last of each kind is kept. If poll
        // runs dry first, the matching get below returns null and the cast result is dereferenced.
        for (LogEvent e; !events.keySet().containsAll(List.of(ApiLogEvent.class, MessageBusProducerLogEvent.class)) && (e = ((MockLogAppender) logAppender).poll()) != null; ) {
            events.put(e.getClass(), e);
        }
        MessageBusProducerLogEvent pub = (MessageBusProducerLogEvent) events.get(MessageBusProducerLogEvent.class);
        assertThat(pub.getName()).isEqualTo("SELLER-INVOICE-ISSUE");
        assertThat(pub.getMessageText()).isEqualTo(body);
        assertThat(pub.getBusinessNo()).isEqualTo("test-businessNo");
        assertThat(pub.getMessageId()).isEqualTo(response.getString("messageId"));
        assertThat(pub.getStoreName()).isEqualTo("xlog-example-messagebus");
        ApiLogEvent api = (ApiLogEvent) events.get(ApiLogEvent.class);
        // Equal trace ids tie the producer event to the same request that produced the API event.
        assertThat(api.getTraceId()).isEqualTo(pub.getTraceId());
    }
}
