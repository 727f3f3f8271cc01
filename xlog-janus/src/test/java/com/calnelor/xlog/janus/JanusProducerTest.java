/*
 * Installs a JanusProducerListenerImpl into MCFactory's public static listener field after
 * JanusPreparing.prepare, with a sender that gathers events in a static list. The tests then call
 * MCFactory.sendMessage directly and check one producer event per call. The list is cleared and
 * LogContext re-initialised before each test, so each starts with no events and a fresh trace.
 * Events carry the request name, payload as JSON and its byte size, header extras as properties,
 * message id, store, trace id, the configured limit size and success. A send that throws is
 * recorded with its exception and the exception still reaches the caller.
 */
package com.calnelor.xlog.janus;

import static org.junit.jupiter.api.Assertions.*;

import com.calnelor.apollo.client.netty.MCFactory;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.JanusProducerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogJanusSettings;
import com.calnelor.xlog.janus.model.impl.JanusProducerListenerImpl;
import com.calnelor.xlog.logsender.model.LogSender;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JanusProducerTest {

    static final List<LogEvent> EVENTS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void install() throws Exception {
        // MCFactory must not be loaded before this.
        JanusPreparing.prepare();
        XlogJanusSettings settings = new XlogJanusSettings();
        settings.setLimitSize(1000);
        LogSender sender = new LogSender() {
            public void send(LogEvent event) { EVENTS.add(event); }
            public void send(String json) { }
        };
        // getField finds only public fields and set(null, ...) needs a static one, so _listener
        // must be both.
        MCFactory.class.getField("_listener").set(null, new JanusProducerListenerImpl(sender, "store", settings));
    }

    @BeforeEach
    void reset() {
        EVENTS.clear();
        LogContext.init();
    }

    /**
     * Builds a message with a name, an id, one extra header entry tenant=t1 and the payload
     * object.
     */
    static SealedMessage message(String requestName, String msgId, Object payload) {
        SealedMessage message = new SealedMessage();
        message.getHeader().setRequestName(requestName);
        message.getHeader().setMsgId(msgId);
        message.getHeader().getOthers().put("tenant", "t1");
        message.getPayload().setObj(payload);
        return message;
    }

    @Test
    void eachSendYieldsOneEvent() {
        SealedMessage first = message("invoice.issue", "m1", Map.of("no", "é1"));
        assertTrue(MCFactory.sendMessage(first));
        assertTrue(MCFactory.sendMessage(message("invoice.red", "m2", List.of(1, 2))));
        // No request name: the factory cannot route it and answers false.
        assertFalse(MCFactory.sendMessage(message(null, "m3", "x")));

        assertEquals(3, EVENTS.size());
        JanusProducerLogEvent event = (JanusProducerLogEvent) EVENTS.get(0);
        assertEquals("invoice.issue", event.getName());
        assertEquals("{\"no\":\"é1\"}", event.getMessageText());
        // {"no":"é1"} is 11 characters; é takes two bytes in UTF-8, so the size is 12.
        assertEquals(12, event.getMessageTextSize());
        // The header's extra entries, not its name or id, become the properties JSON.
        assertEquals("{\"tenant\":\"t1\"}", event.getMessageProperties());
        assertEquals("m1", event.getMessageId());
        assertEquals("store", event.getStoreName());
        // Matches the trace started by LogContext.init in reset.
        assertEquals(LogContext.getTraceId(), event.getTraceId());
        assertEquals(1000, event.getLimitSize());
        assertTrue(event.getSuccessful());
        assertEquals("[1,2]", ((JanusProducerLogEvent) EVENTS.get(1)).getMessageText());
        // The unroutable third send is still recorded, marked unsuccessful.
        assertFalse(EVENTS.get(2).getSuccessful());
        // The call itself still works.
        assertSame(first, MCFactory.receiveMessage("invoice.issue"));
    }

    @Test
    void failingSendIsRecordedAndRethrown() {
        // A null message makes sendMessage throw, and the exception reaches the caller.
        assertThrows(NullPointerException.class, () -> MCFactory.sendMessage(null));
        // Exactly one event is recorded for the failed call.
        assertEquals(1, EVENTS.size());
        LogEvent event = EVENTS.get(0);
        assertInstanceOf(NullPointerException.class, event.getThrowable());
        assertFalse(event.getSuccessful());
        // The event's message begins with the [Before] marker.
        assertTrue(event.getMessage().startsWith("[Before]"));
    }
}
