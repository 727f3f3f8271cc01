/*
 * Checks the xlog hooks on the message bus client: a listener installed on MBClient and a producer
 * interceptor each log one event per publish, and the consumer interceptor logs one per received
 * message. SENDER appends every event to EVENTS, which reset empties before each test while giving
 * the thread a fresh trace id, so assertions read events by send position and compare trace ids
 * with LogContext.
 */
package com.calnelor.xlog.messagebus;

import static org.junit.jupiter.api.Assertions.*;

import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.janus.message.sdk.RequestMessage;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;
import com.calnelor.phoenix.messagebus.model.ReceivedMessage;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.MessageBusConsumerLogEvent;
import com.calnelor.xlog.core.model.impl.MessageBusProducerLogEvent;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.messagebus.model.MessageBusProducerInterceptor;
import com.calnelor.xlog.messagebus.model.impl.MessageBusConsumerInterceptorImpl;
import com.calnelor.xlog.messagebus.model.impl.MessageBusProducerListenerImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageBusTest {

    /**
     * A copy-on-write list, so events appended from any thread can be read without locking.
     */
    static final List<LogEvent> EVENTS = new CopyOnWriteArrayList<>();
    static final LogSender SENDER = new LogSender() {
        public void send(LogEvent event) { EVENTS.add(event); }
        // JSON-string sends are ignored; only event objects are counted.
        public void send(String json) { }
    };

    @BeforeAll
    static void install() {
        // MBClient must not be loaded before this.
        MessageBusPreparing.prepare();
    }

    @BeforeEach
    void reset() {
        EVENTS.clear();
        LogContext.init();
    }

    static void listen(MethodEventListener listener) throws Exception {
        // Sets the public static _listener field through reflection; passing null removes a
        // listener installed by an earlier test, so only the interceptor's events are counted.
        MBClient.class.getField("_listener").set(null, listener);
    }

    // Lambdas call this rather than capture an MBClient: JUnit reads the signatures of the test
    // class's methods, and a parameter of that type would load MBClient before prepare.
    static Object pub(PubRequest request) {
        return MBClient.getInstance("http://127.0.0.1:1", "token").pub(request);
    }

    static PubRequest request(String pubCode, String content, String businessNo) {
        RequestMessage message = new RequestMessage();
        message.setBusinessNo(businessNo);
        message.setContent(content);
        return new PubRequest(pubCode, message);
    }

    static void assertPublished(LogEvent logEvent, String name, String text, String businessNo, String messageId) {
        MessageBusProducerLogEvent event = (MessageBusProducerLogEvent) logEvent;
        assertEquals(name, event.getName());
        assertEquals(text, event.getMessageText());
        // Size is in UTF-8 bytes: {"no":"发票1"} has 12 characters but 16 bytes, each of the two CJK
        // characters taking 3.
        assertEquals(text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length, event.getMessageTextSize());
        assertEquals(businessNo, event.getBusinessNo());
        // The recorded properties hold only businessNo.
        assertEquals("{\"businessNo\":\"" + businessNo + "\"}", event.getMessageProperties());
        assertEquals(messageId, event.getMessageId());
        // Producer events carry the trace id that reset set for the running thread.
        assertEquals(LogContext.getTraceId(), event.getTraceId());
        assertEquals("store", event.getStoreName());
    }

    @Test
    void listenerOnPub() throws Exception {
        listen(new MessageBusProducerListenerImpl(SENDER, "store"));
        MBClient client = MBClient.getInstance("http://127.0.0.1:1", "token");
        // The message id of each response must match the one on its event.
        PubResponse first = client.pub(request("SELLER-INVOICE-ISSUE", "{\"no\":\"发票1\"}", "b1"));
        PubResponse second = client.pub(request("SELLER-INVOICE-RED", "{\"no\":2}", "b2"));
        // Publishing without a code: the bus refuses it.
        PubResponse refused = client.pub(request("", "x", "b3"));

        assertEquals(3, EVENTS.size());
        assertPublished(EVENTS.get(0), "SELLER-INVOICE-ISSUE", "{\"no\":\"发票1\"}", "b1", first.getMessageId());
        assertPublished(EVENTS.get(1), "SELLER-INVOICE-RED", "{\"no\":2}", "b2", second.getMessageId());
        // The refused publish is still logged, marked unsuccessful, with the bus's error text as
        // its message.
        assertFalse(EVENTS.get(2).getSuccessful());
        assertEquals(refused.getError(), EVENTS.get(2).getMessage());
        // The published content can be read back from the client by its code.
        assertEquals("{\"no\":\"发票1\"}", MBClient.poll("SELLER-INVOICE-ISSUE").getRequestMessage().getContent());
    }

    @Test
    void interceptorAroundPub() throws Throwable {
        listen(null);
        MessageBusProducerInterceptor interceptor = new MessageBusProducerInterceptor(SENDER, "store");
        PubRequest one = request("SELLER-INVOICE-ISSUE", "a", "b1");
        PubRequest two = request("SELLER-INVOICE-RED", "bb", "b2");
        PubRequest noContent = request("SELLER-INVOICE-RED", null, "b3");
        PubResponse first = (PubResponse) interceptor.intercept(one, () -> pub(one));
        PubResponse second = (PubResponse) interceptor.intercept(two, () -> pub(two));
        PubResponse refused = (PubResponse) interceptor.intercept(noContent, () -> pub(noContent));
        IllegalStateException down = new IllegalStateException("bus down");
        // A handler that throws makes intercept rethrow the very same exception, which is also
        // recorded on the fourth event.
        assertSame(down, assertThrows(IllegalStateException.class, () -> interceptor.intercept(one, () -> { throw down; })));

        assertEquals(4, EVENTS.size());
        assertPublished(EVENTS.get(0), "SELLER-INVOICE-ISSUE", "a", "b1", first.getMessageId());
        assertPublished(EVENTS.get(1), "SELLER-INVOICE-RED", "bb", "b2", second.getMessageId());
        // Reading the missing content fails inside collection; the publish still runs.
        assertFalse(refused.getSuccess());
        assertFalse(EVENTS.get(2).getSuccessful());
        assertEquals(refused.getError(), EVENTS.get(2).getMessage());
        assertSame(down, EVENTS.get(3).getThrowable());
    }

    @Test
    void consumerInterceptor() throws Exception {
        MessageBusConsumerInterceptorImpl interceptor = new MessageBusConsumerInterceptorImpl(SENDER, "store");
        // The handler's true becomes the event's successful flag, and intercept returns the
        // handler's result unchanged.
        assertEquals(true, interceptor.intercept(received("m1", "b1", "{\"a\":1}"), () -> true));
        // The handler declines the second message.
        assertEquals(false, interceptor.intercept(received("m2", "b2", "{\"a\":2}"), () -> false));

        assertEquals(2, EVENTS.size());
        MessageBusConsumerLogEvent event = (MessageBusConsumerLogEvent) EVENTS.get(0);
        assertEquals("SELLER-INVOICE-ISSUE", event.getName());
        assertEquals("m1", event.getMessageId());
        assertEquals("{\"a\":1}", event.getMessageText());
        // {"a":1} is 7 UTF-8 bytes.
        assertEquals(7, event.getMessageTextSize());
        assertEquals("b1", event.getBusinessNo());
        assertEquals("store", event.getStoreName());
        assertTrue(event.getSuccessful());
        assertFalse(EVENTS.get(1).getSuccessful());
        assertNotNull(event.getTraceId());
        // Each message gets its own trace id because intercept calls LogContext.init per message.
        assertNotEquals(event.getTraceId(), EVENTS.get(1).getTraceId());
        // The consumer's trace ends with the message.
        assertNull(LogContext.getTraceId());
    }

    /**
     * Every received message uses the same pub code; businessNo goes into the properties map,
     * where the interceptor reads it.
     */
    static ReceivedMessage received(String messageId, String businessNo, String content) {
        ReceivedMessage message = new ReceivedMessage();
        message.setPubCode("SELLER-INVOICE-ISSUE");
        message.setMessageId(messageId);
        message.setContent(content);
        message.getProperties().put("businessNo", businessNo);
        return message;
    }
}
