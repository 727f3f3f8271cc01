/*
 * Drives StandaloneConsumerInterceptor with messages and handler lambdas and checks the events a
 * stub sender collects. The first test shows that handler results pass through unchanged: true
 * from List.add, and the AckTuple as is. It also shows that a black-listed queue is handled
 * without an event, and that headers, settings and body are copied into the event. The second test
 * passes null settings and a throwing handler; the result is one failed event, the same exception
 * rethrown, and a warning for the missing body.
 */
package com.calnelor.xlog.standalone.model;

import static org.junit.jupiter.api.Assertions.*;

import com.calnelor.apollo.janus.standalone.sdk.message.AckTuple;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.StandaloneConsumerLogEvent;
import com.calnelor.xlog.core.model.setting.XlogStandaloneSettings;
import com.calnelor.xlog.logsender.model.LogSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StandaloneConsumerInterceptorTest {

    /**
     * Per-instance, and JUnit by default creates a new instance for each test, so each test starts
     * with an empty list.
     */
    final List<LogEvent> events = new ArrayList<>();
    final LogSender sender = new LogSender() {
        public void send(LogEvent event) { events.add(event); }
        public void send(String json) { }
    };

    @Test
    void eachMessageYieldsOneEvent() throws Throwable {
        XlogStandaloneSettings settings = new XlogStandaloneSettings();
        settings.getConsumer().setLimitSize(800);
        settings.getConsumer().setBlackNames(List.of("taxware-echo"));
        StandaloneConsumerInterceptor interceptor = new StandaloneConsumerInterceptor(sender, "store", settings);
        List<String> handled = new ArrayList<>();

        // handled.add returns true, which the interceptor hands back as the first result.
        Object first = interceptor.intercept(new StandaloneMessageData("SELLER-INVOICE-ISSUE", "m1",
                Map.of("X-Trace-Id", "producer-trace", "businessNo", "b1"), "开票", "app-a"), () -> handled.add("m1"));
        // An AckTuple whose first element is false makes the second event unsuccessful.
        AckTuple<Boolean, String> nack = new AckTuple<>(false, "busy");
        Object second = interceptor.intercept(new StandaloneMessageData("SELLER-INVOICE-ISSUE", "m2",
                Map.of(), "{}", "app-b"), () -> nack);
        // A black-listed queue is handled without any event.
        interceptor.intercept(new StandaloneMessageData("taxware-echo", "m3", Map.of(), "x", "app-a"), () -> handled.add("m3"));

        assertEquals(true, first);
        assertSame(nack, second);
        assertEquals(List.of("m1", "m3"), handled);
        assertEquals(2, events.size());
        StandaloneConsumerLogEvent event = (StandaloneConsumerLogEvent) events.get(0);
        assertEquals("SELLER-INVOICE-ISSUE", event.getName());
        assertEquals("m1", event.getMessageId());
        // The X-Trace-Id header becomes the parent trace id.
        assertEquals("producer-trace", event.getParentTraceId());
        assertNotNull(event.getTraceId());
        assertEquals("开票", event.getMessageText());
        // "开票" is 2 characters of 3 UTF-8 bytes each, so the size is 6.
        assertEquals(6, event.getMessageTextSize());
        // Checked with contains because Map.of has no fixed iteration order, so the JSON order of
        // the keys is not fixed.
        assertTrue(event.getMessageProperties().contains("\"businessNo\":\"b1\""));
        assertEquals("app-a", event.getSource());
        assertEquals("store", event.getStoreName());
        assertEquals(800, event.getLimitSize());
        assertTrue(event.getSuccessful());
        assertFalse(events.get(1).getSuccessful());
        // With no header, the parent trace id stays null.
        assertNull(events.get(1).getParentTraceId());
        // The context is cleared after each intercept.
        assertNull(LogContext.getTraceId());
    }

    @Test
    void failingHandlerIsRecordedAndRethrown() {
        // Null settings are accepted: no black list, no limit size.
        StandaloneConsumerInterceptor interceptor = new StandaloneConsumerInterceptor(sender, "store", null);
        IllegalStateException failure = new IllegalStateException("handler failed");
        assertSame(failure, assertThrows(IllegalStateException.class, () -> interceptor.intercept(
                new StandaloneMessageData("q", "m1", null, null, "app"), () -> { throw failure; })));
        assertEquals(1, events.size());
        assertSame(failure, events.get(0).getThrowable());
        assertFalse(events.get(0).getSuccessful());
        // A message without body only adds a warning.
        assertTrue(events.get(0).getWarnMessage().startsWith("收集Standalone日志数据异常"));
    }
}
