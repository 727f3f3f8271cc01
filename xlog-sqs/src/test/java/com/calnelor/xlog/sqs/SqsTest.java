/*
 * Tests SQS logging against SqsService after SqsPreparing.prepare has installed its hook,
 * collecting every sent event in EVENTS through a stub LogSender. listen sets the service's static
 * _listener by reflection. One test routes real sends through SqsProducerListenerImpl; the others
 * set the listener to null and drive SqsProducerInterceptor and SqsConsumerInterceptor directly.
 * reset empties the list and starts a new LogContext before each test, which the trace-id checks
 * rely on. Each test checks event count, order and fields, including refused sends and rethrown
 * exceptions.
 */
package com.calnelor.xlog.sqs;

import static org.junit.jupiter.api.Assertions.*;

import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.MqLogEvent;
import com.calnelor.xlog.core.model.impl.SqsConsumerLogEvent;
import com.calnelor.xlog.core.model.impl.SqsProducerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogSqsSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.sqs.model.SqsConsumerInterceptor;
import com.calnelor.xlog.sqs.model.SqsProducerInterceptor;
import com.calnelor.xlog.sqs.model.SqsSendData;
import com.calnelor.xlog.sqs.model.impl.SqsProducerListenerImpl;
import com.calnelor.xplat.aws.SqsData;
import com.calnelor.xplat.aws.sqs.SqsService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.wicp.tams.common.Result;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SqsTest {

    /**
     * Static, so the anonymous sender and every test share it; reset empties it before each test.
     */
    static final List<LogEvent> EVENTS = new CopyOnWriteArrayList<>();
    static final LogSender SENDER = new LogSender() {
        public void send(LogEvent event) { EVENTS.add(event); }
        // JSON-string sends are dropped; only event objects are checked.
        public void send(String json) { }
    };

    @BeforeAll
    static void install() {
        // SqsService must not be loaded before this (no method here names it in its signature).
        SqsPreparing.prepare();
    }

    @BeforeEach
    void reset() {
        EVENTS.clear();
        LogContext.init();
    }

    static void listen(MethodEventListener listener) throws Exception {
        // The field is static, so the target object passed is null.
        SqsService.class.getField("_listener").set(null, listener);
    }

    /**
     * Only for successful sends; refused ones are checked with separate assertions.
     */
    static void assertSent(LogEvent logEvent, String queue, String text, String properties, Result result) {
        MqLogEvent event = (MqLogEvent) logEvent;
        assertInstanceOf(SqsProducerLogEvent.class, event);
        assertEquals(queue, event.getName());
        assertEquals(text, event.getMessageText());
        assertEquals(properties, event.getMessageProperties());
        // The message id must equal the Result's message, which the listener copies on success.
        assertEquals(result.getMessage(), event.getMessageId());
        // Requires the producer event to carry the trace begun in reset.
        assertEquals(LogContext.getTraceId(), event.getTraceId());
        assertEquals("store", event.getStoreName());
        assertTrue(event.getSuccessful());
    }

    @Test
    void listenerOnSendRequestMsg() throws Exception {
        XlogSqsSettings settings = new XlogSqsSettings();
        settings.setLimitSize(500);
        listen(new SqsProducerListenerImpl(SENDER, "store", settings));
        Result text = SqsService.instance.sendStrMsg("invoice", "héllo", Map.of("k", "v"));
        Result bytes = SqsService.instance.sendBase64Msg("invoice.fifo", new byte[]{1, 2, 3}, "g1", Map.of());
        // A blank queue name is refused by the service.
        Result refused = SqsService.instance.sendStrMsg(" ", "x", Map.of());

        assertEquals(3, EVENTS.size());
        assertSent(EVENTS.get(0), "invoice", "héllo", "{\"k\":\"v\"}", text);
        // "héllo" has 5 characters, but é takes two UTF-8 bytes, so the size is 6.
        assertEquals(6, ((MqLogEvent) EVENTS.get(0)).getMessageTextSize());
        assertEquals(500, EVENTS.get(0).getLimitSize());
        // The bytes {1, 2, 3} arrive as the base64 body "AQID", and the empty attribute map
        // serializes as "{}".
        assertSent(EVENTS.get(1), "invoice.fifo", "AQID", "{}", bytes);
        assertFalse(refused.isSuc());
        // The refused send still yields an event, marked unsuccessful and carrying the service's
        // refusal message.
        assertFalse(EVENTS.get(2).getSuccessful());
        assertEquals(refused.getMessage(), EVENTS.get(2).getMessage());
        // The first message really reached the queue; receiving returns its body.
        assertEquals("héllo", SqsService.instance.receiveMsg("invoice").getBody());
    }

    @Test
    void producerInterceptor() throws Throwable {
        // With no listener, only the interceptor produces events, so each intercept adds exactly
        // one.
        listen(null);
        SqsProducerInterceptor interceptor = new SqsProducerInterceptor(SENDER, "store");
        SqsSendData text = data("bills", "abc", null);
        SqsSendData bytes = data("bills", null, new byte[]{1, 2, 3, 4});
        SqsSendData blankQueue = data("", "abc", null);
        Result first = (Result) interceptor.intercept(text, () -> SqsService.instance.sendStrMsg("bills", "abc", Map.of("k", "v")));
        Result second = (Result) interceptor.intercept(bytes, () -> SqsService.instance.sendBase64Msg("bills", new byte[]{1, 2, 3, 4}, Map.of("k", "v")));
        Result refused = (Result) interceptor.intercept(blankQueue, () -> SqsService.instance.sendStrMsg("", "abc", Map.of("k", "v")));
        IllegalStateException down = new IllegalStateException("sqs down");
        // A failing send rethrows the same exception instance and still yields a fourth event.
        assertSame(down, assertThrows(IllegalStateException.class, () -> interceptor.intercept(text, () -> { throw down; })));

        assertEquals(4, EVENTS.size());
        assertSent(EVENTS.get(0), "bills", "abc", "{\"k\":\"v\"}", first);
        // Binary bodies are not logged, only their size.
        assertSent(EVENTS.get(1), "bills", "<byte data>", "{\"k\":\"v\"}", second);
        // The size is the byte count: 4 bytes give 4.
        assertEquals(4, ((MqLogEvent) EVENTS.get(1)).getMessageTextSize());
        assertFalse(EVENTS.get(2).getSuccessful());
        assertEquals(refused.getMessage(), EVENTS.get(2).getMessage());
        assertSame(down, EVENTS.get(3).getThrowable());
    }

    @Test
    void consumerInterceptor() throws Throwable {
        listen(null);
        // These sends happen with no listener, so EVENTS holds only the consumer events.
        SqsService.instance.sendStrMsg("orders", "{\"id\":1}", Map.of("k", "v"));
        SqsService.instance.sendStrMsg("orders", "{\"id\":2}", Map.of());
        SqsConsumerInterceptor interceptor = new SqsConsumerInterceptor(SENDER, "store");
        SqsData first = SqsService.instance.receiveMsg("orders");
        assertEquals(true, interceptor.intercept(first, () -> true));
        // The listener throws on the second message: recorded, then rethrown to the SDK.
        IllegalArgumentException bad = new IllegalArgumentException("bad order");
        assertSame(bad, assertThrows(IllegalArgumentException.class,
                () -> interceptor.intercept(SqsService.instance.receiveMsg("orders"), () -> { throw bad; })));

        assertEquals(2, EVENTS.size());
        SqsConsumerLogEvent event = (SqsConsumerLogEvent) EVENTS.get(0);
        assertEquals("orders", event.getName());
        assertEquals(first.getMessageId(), event.getMessageId());
        assertEquals("{\"id\":1}", event.getMessageText());
        assertEquals("{\"k\":\"v\"}", event.getMessageProperties());
        assertTrue(event.getSuccessful());
        assertSame(bad, EVENTS.get(1).getThrowable());
        assertFalse(EVENTS.get(1).getSuccessful());
        // Each received message gets its own trace id.
        assertNotEquals(event.getTraceId(), EVENTS.get(1).getTraceId());
        // The interceptor clears the trace even though reset had started one.
        assertNull(LogContext.getTraceId());
    }

    /**
     * Every item carries the properties {"k":"v"}, matching the maps passed to the sends.
     */
    static SqsSendData data(String queue, String text, byte[] bytes) {
        SqsSendData data = new SqsSendData();
        data.setQueueName(queue);
        data.setMessageText(text);
        data.setMessageBytes(bytes);
        data.setProperties(Map.of("k", "v"));
        return data;
    }
}
