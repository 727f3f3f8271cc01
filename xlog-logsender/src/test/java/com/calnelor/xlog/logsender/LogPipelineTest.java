/*
 * Drives events through a DefaultLogSender into a MockLogAppender and checks what arrives: handler
 * filtering, delivery after a worker interrupt, oversized texts moved to object storage, business
 * and version events, and an event's own JSON. Every test builds its sender with the sender
 * helper, so all events land in the one appender field, which JUnit creates anew for each test
 * method. Events are polled back in send order, and a null from poll(1) shows that nothing more
 * arrived.
 */
package com.calnelor.xlog.logsender;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.XlogVersion;
import com.calnelor.xlog.core.model.impl.DefaultLogEvent;
import com.calnelor.xlog.core.model.impl.MyBatisLogEvent;
import com.calnelor.xlog.core.model.impl.RocketMqProducerLogEvent;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.core.model.impl.XlogVersionEvent;
import com.calnelor.xlog.logsender.model.VersionLogSender;
import com.calnelor.xlog.logsender.model.impl.DefaultBizLogSender;
import com.calnelor.xlog.logsender.model.impl.DefaultLogSender;
import com.calnelor.xlog.logsender.model.impl.DefaultObjectSender;
import com.calnelor.xlog.logsender.model.impl.MockLogAppender;
import com.calnelor.xlog.logsender.model.impl.MockObjectAppender;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogPipelineTest {

    /**
     * Texts are sized against this limit, so LIMIT + 1 is the shortest text that must leave the
     * event.
     */
    private static final int LIMIT = MockLogAppender.MOCK_MESSAGE_LIMIT_SIZE;

    /**
     * A queue of 10 is ample, since no test sends more than three events.
     */
    private final MockLogAppender appender = new MockLogAppender(10, objectSender());

    /**
     * Gives compaction a mock object appender, so offloaded texts get the mock URLs matched in the
     * storage tests.
     */
    private static DefaultObjectSender objectSender() {
        DefaultObjectSender objectSender = new DefaultObjectSender();
        objectSender.setObjectAppender(new MockObjectAppender(10));
        return objectSender;
    }

    private DefaultLogSender sender(com.calnelor.xlog.core.model.BeforeSendingEventHandler handler) {
        DefaultLogSender sender = new DefaultLogSender(handler);
        sender.addLogAppender(appender);
        return sender;
    }

    @Test
    void keepsEventsInMemoryAndDropsWhatTheHandlerRefuses() throws Exception {
        // The handler refuses any event named drop, so the first send never reaches the appender
        // and the first poll yields the kept event.
        DefaultLogSender sender = sender(event -> !"drop".equals(event.getName()));
        RpcLogEvent kept = new RpcLogEvent();
        kept.setName("keep");
        RpcLogEvent dropped = new RpcLogEvent();
        dropped.setName("drop");
        sender.send(dropped);
        sender.send(kept);

        LogEvent polled = appender.poll();
        assertEquals("keep", polled.getName());
        assertEquals("Rpc", polled.getType());
        assertNull(appender.poll(1));
    }

    @Test
    void anInterruptedWorkerGoesOnDelivering() throws Exception {
        // Interrupts each live thread named MockLogAppender, the name AsyncLogAppender gives the
        // event worker of a subclass so named; the send after it must still be delivered.
        Thread.getAllStackTraces().keySet().stream().filter(t -> "MockLogAppender".equals(t.getName())).forEach(Thread::interrupt);
        RpcLogEvent event = new RpcLogEvent();
        event.setName("after-interrupt");
        sender(null).send(event);

        assertEquals("after-interrupt", appender.poll().getName());
    }

    @Test
    void movesOversizedTextsToObjectStorage() throws Exception {
        DefaultLogSender sender = sender(null);
        String large = "x".repeat(LIMIT + 1);
        // Expected URL: the mock host, a fixed prefix, a date-shaped folder and a 32-hex-digit
        // file name ending in .json.
        String url = "https://mock/Xlog/LargeMessage/unknown/\\d{4}-\\d{2}-\\d{2}/[0-9a-f]{32}\\.json";

        RpcLogEvent rpc = new RpcLogEvent();
        rpc.setRequestText(large);
        rpc.setRequestSize(large.length());
        rpc.setResponseText("small");
        rpc.setResponseSize(5);
        RocketMqProducerLogEvent mq = new RocketMqProducerLogEvent();
        mq.setMessageText(large);
        mq.setMessageTextSize(large.length());
        MyBatisLogEvent myBatis = new MyBatisLogEvent();
        myBatis.setSql("select 1");
        myBatis.setSqlSize(8);
        myBatis.setSqlResult(large);
        myBatis.setSqlResultSize(large.length());
        // The three events are polled back in this same order below.
        sender.send(rpc);
        sender.send(mq);
        sender.send(myBatis);

        RpcLogEvent rpcOut = (RpcLogEvent) appender.poll();
        // The oversized request text is replaced by a URL, while the five-character response stays
        // inline.
        assertNull(rpcOut.getRequestText());
        assertTrue(rpcOut.getRequestTextUrl().matches(url), rpcOut.getRequestTextUrl());
        assertEquals("small", rpcOut.getResponseText());
        RocketMqProducerLogEvent mqOut = (RocketMqProducerLogEvent) appender.poll();
        assertNull(mqOut.getMessageText());
        assertTrue(mqOut.getMessageTextUrl().matches(url));
        MyBatisLogEvent myBatisOut = (MyBatisLogEvent) appender.poll();
        assertEquals("select 1", myBatisOut.getSql());
        assertNull(myBatisOut.getSqlResult());
        assertTrue(myBatisOut.getSqlResultUrl().matches(url));
    }

    @Test
    void compactsTheLargerTextWhenOnlyTheSumPassesTheLimit() throws Exception {
        DefaultLogSender sender = sender(null);
        // Each text alone is under the limit, but together they pass it: for an odd LIMIT of 2k +
        // 1 the sum is 2k + 10, that is LIMIT + 9. Only the larger request text is moved, after
        // which the response of LIMIT / 2 fits.
        String request = "q".repeat(LIMIT / 2 + 10);
        String response = "r".repeat(LIMIT / 2);
        RpcLogEvent rpc = new RpcLogEvent();
        rpc.setRequestText(request);
        rpc.setRequestSize(request.length());
        rpc.setResponseText(response);
        rpc.setResponseSize(response.length());
        sender.send(rpc);

        RpcLogEvent out = (RpcLogEvent) appender.poll();
        assertNull(out.getRequestText());
        assertEquals(response, out.getResponseText());
    }

    @Test
    void sendsBusinessLogsAndRefusesABlankName() throws Exception {
        DefaultLogSender sender = sender(null);
        // A name of one space is refused, so only the second business log reaches the appender, as
        // the final null poll confirms.
        new DefaultBizLogSender(sender, "store", " ").send(Map.of("orderNo", "A1"));
        new DefaultBizLogSender(sender, "store", "order-created").send(Map.of("orderNo", "A1", "amount", 12));

        DefaultLogEvent event = (DefaultLogEvent) appender.poll();
        assertEquals("BizLog", event.getType());
        assertEquals("order-created", event.getName());
        JSONObject json = JSON.parseObject(event.toJson());
        // The map given to send appears under ext in the event's JSON, with 12 kept as a number.
        assertEquals("A1", json.getJSONObject("ext").getString("orderNo"));
        assertEquals(12, json.getJSONObject("ext").getIntValue("amount"));
        assertNull(appender.poll(1));
    }

    @Test
    void sendsTheVersionEventExceptInDev() throws Exception {
        DefaultLogSender sender = sender(null);
        VersionLogSender versionLogSender = new VersionLogSender(sender, new XlogVersion(), "app");
        try {
            // With env set to DEV no version event arrives; the finally block clears the property
            // so the second send and later tests run outside DEV.
            System.setProperty("env", "DEV");
            versionLogSender.send("start", "{}", "3.5.16");
            assertNull(appender.poll(1));
        } finally {
            System.clearProperty("env");
        }
        versionLogSender.send("start", "{}", "3.5.16");

        XlogVersionEvent event = (XlogVersionEvent) appender.poll();
        assertEquals("xlog-version", event.getStoreName());
        // The version must be a resolved x.y.z value, not the unreplaced build placeholder.
        assertTrue(event.getXlogVersion().matches("\\d+\\.\\d+\\.\\d+.*"), event.getXlogVersion());
        assertNotEquals("@project.version@", event.getXlogVersion());
        // Only the first line of the recorded Java version is compared with the java.version
        // property.
        assertEquals(System.getProperty("java.version"), event.getJavaVersion().split("\n")[0]);
    }

    @Test
    void cutsTextsToTheLimitSizeAndWritesTheThrowable() {
        RpcLogEvent event = new RpcLogEvent();
        // A limit size of 4 cuts the eight-character request text to abcd in the JSON; this test
        // uses no sender or appender.
        event.setLimitSize(4);
        event.setRequestText("abcdefgh");
        event.setThrowable(new IllegalStateException("boom"));

        JSONObject json = JSON.parseObject(event.toJson());
        assertEquals("abcd", json.getString("requestText"));
        assertTrue(json.getString("throwable").startsWith("java.lang.IllegalStateException: boom"));
        // With a throwable set, the JSON reports successful as false.
        assertEquals(false, json.getBoolean("successful"));
    }
}
