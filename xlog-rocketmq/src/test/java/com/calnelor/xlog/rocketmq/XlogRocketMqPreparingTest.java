/*
 * Starts an embedded RocketMQ name server and broker in a temp directory, after rewriting the
 * producer and Spring consumer classes so each exposes a static _listener field that receives the
 * xlog listeners. The test then sends three messages through a plain producer to a Spring listener
 * container and checks the producer and consumer events: send status, tags, keys, queue, parsed
 * body and properties, consume status and the warnings raised for a body that is not the expected
 * JSON. Start-up order matters: the rewrite must precede any loading of those classes, and the
 * topic must be registered before sending.
 */
package com.calnelor.xlog.rocketmq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.RocketMqConsumerLogEvent;
import com.calnelor.xlog.core.model.impl.RocketMqProducerLogEvent;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.rocketmq.model.XlogRocketMqConsumerListenerImpl;
import com.calnelor.xlog.rocketmq.model.XlogRocketMqProducerListenerImpl;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

class XlogRocketMqPreparingTest {

    static final String TOPIC = "xlog-orders";
    /**
     * Shared by both listeners for the whole class; consumer events arrive on the consumer's
     * threads while the test polls.
     */
    static final List<LogEvent> EVENTS = new CopyOnWriteArrayList<>();
    static final LogSender SENDER = new LogSender() {
        @Override
        public void send(LogEvent event) {
            EVENTS.add(event);
        }

        @Override
        public void send(String jsonString) {
        }
    };

    /**
     * One directory for the class, holding the name-server config files and the broker store.
     */
    @TempDir
    static Path dir;
    static NamesrvController namesrv;
    static BrokerController broker;
    static String nameServer;

    /**
     * Throws for the tag "fail", so that message's consume fails and its event reports
     * RECONSUME_LATER.
     */
    @RocketMQMessageListener(topic = TOPIC, consumerGroup = "xlog-test-consumer", enableMsgTrace = false)
    static class OrderListener implements RocketMQListener<MessageExt> {
        @Override
        public void onMessage(MessageExt message) {
            if ("fail".equals(message.getTags())) {
                throw new IllegalStateException("order rejected");
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Rewrites the two classes before anything loads them.
        XlogRocketMqPreparing.prepareProducer();
        XlogRocketMqPreparing.prepareConsumer();
        // The fields are static, hence set(null, ...); both listeners share SENDER and the store
        // name, with null settings.
        Class.forName("org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl").getField("_listener")
                .set(null, new XlogRocketMqProducerListenerImpl(SENDER, "store", null));
        Class.forName("org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer$DefaultMessageListenerConcurrently")
                .getField("_listener").set(null, new XlogRocketMqConsumerListenerImpl(SENDER, "store", null));

        // As the broker's start-up does: without it, the name server reads the broker's topics in the
        // pre-3.0.11 format and registers none.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(dir.resolve("kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(dir.resolve("namesrv.properties").toString());
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setBindAddress("127.0.0.1");
        // freePort(0) returns any free port; the name server's address is built from it just
        // below.
        namesrvServer.setListenPort(freePort(0));
        namesrv = new NamesrvController(namesrvConfig, namesrvServer, new NettyClientConfig());
        assertThat(namesrv.initialize()).isTrue();
        namesrv.start();
        nameServer = "127.0.0.1:" + namesrvServer.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("broker-a");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr(nameServer);
        NettyServerConfig brokerServer = new NettyServerConfig();
        // The broker also listens on port - 2 (its "fast" server).
        brokerServer.setBindAddress("127.0.0.1");
        // freePort(2) finds a port whose neighbour two below is also free, for the broker's second
        // server.
        brokerServer.setListenPort(freePort(2));
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(dir.resolve("store").toString());
        storeConfig.setStorePathCommitLog(dir.resolve("store/commitlog").toString());
        storeConfig.setHaListenPort(freePort(0));
        // 4 << 20 is 4 MiB per commit-log file; this and the small index limits keep the on-disk
        // store small.
        storeConfig.setMappedFileSizeCommitLog(4 << 20);
        storeConfig.setMaxIndexNum(1000);
        storeConfig.setMaxHashSlotNum(100);
        storeConfig.setTimerWheelEnable(false);
        broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
        assertThat(broker.initialize()).isTrue();
        broker.start();
        // One read and one write queue, so every message lands in queue 0, shown as broker-a[0] in
        // the events.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(TOPIC, 1, 1));
        // Registers the broker and its topics with the name server now, so the producer and
        // consumer can find the new topic's route.
        broker.registerBrokerAll(true, false, true);
    }

    @AfterAll
    static void stop() {
        if (broker != null) {
            broker.shutdown();
        }
        if (namesrv != null) {
            namesrv.shutdown();
        }
    }

    /**
     * Asks the OS for a free port; with below > 0 it also binds port - below to check that one is
     * free too, and returns port only if both binds succeed. For below 2, a grant of 40002 is
     * returned only if 40000 could also be bound. A failed check retries with a fresh port; the
     * failure at i = 21, the 22nd try, is rethrown.
     */
    static int freePort(int below) throws IOException {
        for (int i = 0; ; i++) {
            try (ServerSocket socket = new ServerSocket(0)) {
                int port = socket.getLocalPort();
                if (below == 0) {
                    return port;
                }
                try (ServerSocket other = new ServerSocket(port - below)) {
                    return port;
                } catch (IOException e) {
                    if (i > 20) {
                        throw e;
                    }
                }
            }
        }
    }

    @Test
    void sentAndConsumedMessagesYieldProducerAndConsumerEvents() throws Exception {
        // The container is wired by hand instead of by a Spring scan; the context only carries the
        // rocketmq.name-server property.
        DefaultRocketMQListenerContainer container = new DefaultRocketMQListenerContainer();
        GenericApplicationContext context = new GenericApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("rocketmq.name-server", nameServer)));
        context.refresh();
        container.setApplicationContext(context);
        container.setNameServer(nameServer);
        container.setTopic(TOPIC);
        container.setConsumerGroup("xlog-test-consumer");
        container.setRocketMQListener(new OrderListener());
        container.setRocketMQMessageListener(OrderListener.class.getAnnotation(RocketMQMessageListener.class));
        // Called by hand as Spring would for an initializing bean, before start.
        container.afterPropertiesSet();
        container.start();

        DefaultMQProducer producer = new DefaultMQProducer("xlog-test-producer");
        producer.setNamesrvAddr(nameServer);
        producer.start();
        try {
            // The body is JSON with body and properties, from which the events take messageText
            // "order 1" and messageProperties {"tenant":"t1"}.
            producer.send(new Message(TOPIC, "ok", "order-1", "{\"body\":\"order 1\",\"properties\":{\"tenant\":\"t1\"}}".getBytes(StandardCharsets.UTF_8)));
            producer.send(new Message(TOPIC, "fail", "order-2", "{\"body\":\"order 2\",\"properties\":{}}".getBytes(StandardCharsets.UTF_8)));
            // Not a BaseRmqMessage: sent and consumed all the same, the events carry a warning.
            producer.send(new Message(TOPIC, "ok", "order-3", "plain text".getBytes(StandardCharsets.UTF_8)));

            // Waits up to 30 seconds for three consumer events, since consumption runs
            // asynchronously after each send.
            await().atMost(Duration.ofSeconds(30)).until(() -> EVENTS.stream().filter(e -> e instanceof RocketMqConsumerLogEvent).count() >= 3);
        } finally {
            // Both are shut down even when the wait fails.
            producer.shutdown();
            container.stop();
        }

        List<RocketMqProducerLogEvent> sent = EVENTS.stream().filter(e -> e instanceof RocketMqProducerLogEvent)
                .map(e -> (RocketMqProducerLogEvent) e).toList();
        // All three sends succeed, including the plain-text one.
        assertThat(sent).hasSize(3).allMatch(e -> "SEND_OK".equals(e.getSendStatus()) && e.getSuccessful() && "store".equals(e.getStoreName()));
        assertThat(sent.get(0)).extracting("name", "tags", "keys", "mode", "messageText", "messageProperties", "consumeQueue", "delayLevel")
                .containsExactly(TOPIC, "ok", "order-1", "SYNC", "order 1", "{\"tenant\":\"t1\"}", "broker-a[0]", "0s[0]");
        assertThat(sent.get(1).getKeys()).isEqualTo("order-2");
        // The plain-text body is still sent, but its event carries the [Before] collection
        // warning.
        assertThat(sent.get(2).getWarnMessage()).startsWith("[Before]收集RocketMqProducer日志数据异常");

        List<RocketMqConsumerLogEvent> consumed = EVENTS.stream().filter(e -> e instanceof RocketMqConsumerLogEvent)
                .map(e -> (RocketMqConsumerLogEvent) e).toList();
        assertThat(consumed).hasSize(3).allMatch(e -> e.getTraceId() != null && "store".equals(e.getStoreName()));
        RocketMqConsumerLogEvent first = byKeys(consumed, "order-1");
        assertThat(first).extracting("name", "tags", "messageText", "consumeQueue", "consumeStatus", "successful")
                .containsExactly(TOPIC, "ok", "order 1", "broker-a[0]", "CONSUME_SUCCESS", true);
        assertThat(first.getMessageId()).isNotBlank();
        RocketMqConsumerLogEvent failed = byKeys(consumed, "order-2");
        // The listener's exception turns into RECONSUME_LATER, an unsuccessful event and the
        // thrown error kept on it.
        assertThat(failed.getConsumeStatus()).isEqualTo("RECONSUME_LATER");
        assertThat(failed.getSuccessful()).isFalse();
        assertThat(failed.getThrowable()).hasMessage("order rejected");
        // The plain-text message's event has no keys, though it was sent with order-3, so it is
        // found by null.
        RocketMqConsumerLogEvent plain = byKeys(consumed, null);
        assertThat(plain.getConsumeStatus()).isEqualTo("CONSUME_SUCCESS");
        assertThat(plain.getWarnMessage()).startsWith("[Before]收集RocketMqConsumer日志数据异常");
    }

    /**
     * Objects.equals lets null match null; orElseThrow fails the test if no event has those keys.
     */
    static RocketMqConsumerLogEvent byKeys(List<RocketMqConsumerLogEvent> events, String keys) {
        return events.stream().filter(e -> Objects.equals(e.getKeys(), keys)).findFirst().orElseThrow();
    }
}
