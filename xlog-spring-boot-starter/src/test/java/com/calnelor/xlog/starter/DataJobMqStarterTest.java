/*
 * Integration tests for xlog's MyBatis, jOOQ, XXL-Job and RocketMQ hooks. Each test does real work
 * inside one shared Spring Boot context and checks the log event it produces. The context holds a
 * hand-registered mapper over the auto-configured H2 database, an XXL-Job executor that only
 * registers handlers, and an in-process RocketMQ name server and broker created as a bean, so the
 * template and listener find a live route. The name server's port is chosen when the class loads
 * and handed to rocketmq.name-server through a dynamic property, so the clients and the server
 * agree on it before any bean is built. Before each test LogContext is initialized and its trace
 * id kept for the assertions.
 */
package com.calnelor.xlog.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;

import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.JooqLogEvent;
import com.calnelor.xlog.core.model.impl.MyBatisLogEvent;
import com.calnelor.xlog.core.model.impl.RocketMqConsumerLogEvent;
import com.calnelor.xlog.core.model.impl.RocketMqProducerLogEvent;
import com.calnelor.xlog.core.model.impl.XxlJobLogEvent;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.executor.XxlJobExecutor;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.common.TlsMode;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.netty.TlsSystemConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.awaitility.Awaitility;
import org.jooq.DSLContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

/**
 * MyBatis and jOOQ over H2, an XXL-Job method handler and RocketMQ (a name server and a broker started in
 * this context on 127.0.0.1) switched on by their properties in one application context. The starter
 * rewrites MethodJobHandler and the RocketMQ classes when the first context starts, so no field,
 * parameter or lambda of this class names them. The context (with its broker) is closed after this class.
 */
@DirtiesContext
@SpringBootTest(classes = DataJobMqStarterTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "xlog.enabled=true", "xlog.store-name=data-test", "xlog.log-sender.mock.enabled=true", "xlog.object-sender.oss.enabled=false",
        "xlog.mybatis.enabled=true", "xlog.mybatis.sql-enabled=true", "xlog.mybatis.sql-result-enabled=true", "xlog.jooq.enabled=true",
        "xlog.schedule.xxl-job.enabled=true", "xlog.rocket-mq.producer.enabled=true", "xlog.rocket-mq.consumer.enabled=true",
        "rocketmq.producer.group=xlog-test-producer"})
class DataJobMqStarterTest {

    // The broker, the listener and the send all use this topic; the send appends :created to set
    // the message tag.
    static final String TOPIC = "xlog-orders";
    // Fixed during class initialization so the dynamic property and RocketMqServer read the same
    // port.
    static final int NAME_SERVER_PORT = freePort(0);
    // The RocketMQ listener thread fills this, and the test waits on it with a timeout.
    static final BlockingQueue<String> CONSUMED = new LinkedBlockingQueue<>();

    @Autowired
    ApplicationContext context;
    Events events;
    String traceId;

    @DynamicPropertySource
    static void nameServer(DynamicPropertyRegistry registry) {
        // Points the auto-configured RocketMQ template and listener at the name server that
        // RocketMqServer starts on this port.
        registry.add("rocketmq.name-server", () -> "127.0.0.1:" + NAME_SERVER_PORT);
    }

    @BeforeEach
    void start() {
        events = new Events(context);
        // Each test compares its logged events' trace ids with the id captured after this call.
        LogContext.init();
        traceId = LogContext.getTraceId();
    }

    @AfterEach
    void clear() {
        // Ends this test's trace so the next test starts a new one.
        LogContext.clear();
    }

    @Test
    void myBatisStatementsAreLogged() throws Exception {
        // The bean comes from the MapperFactoryBean declared in App.
        OrderMapper mapper = context.getBean(OrderMapper.class);
        mapper.create();
        mapper.insert(1, "Paper");
        assertThat(mapper.title(1)).isEqualTo("Paper");

        // Events are picked by SQL command type rather than by the order they arrive.
        MyBatisLogEvent insert = events.await(MyBatisLogEvent.class, e -> "INSERT".equals(e.getSqlCommandType()));
        assertThat(insert.getStoreName()).isEqualTo("data-test");
        assertThat(insert.getTraceId()).isEqualTo(traceId);
        // The name is the mapped statement id, which is the mapper interface's binary name plus
        // the method, for example
        // com.calnelor.xlog.starter.DataJobMqStarterTest$OrderMapper.insert.
        assertThat(insert.getName()).isEqualTo(OrderMapper.class.getName() + ".insert");
        // With sql-enabled on, the logged SQL has #{id} and #{title} replaced by the bound values
        // 1 and 'Paper', with the string quoted.
        assertThat(insert.getSql()).isEqualTo("INSERT INTO mybatis_order (id, title) VALUES (1, 'Paper')");
        MyBatisLogEvent select = events.await(MyBatisLogEvent.class, e -> "SELECT".equals(e.getSqlCommandType()));
        assertThat(select.getSql()).isEqualTo("SELECT title FROM mybatis_order WHERE id = 1");
        // With sql-result-enabled on, the result is logged as JSON, so the single String title
        // becomes ["Paper"].
        assertThat(select.getSqlResult()).isEqualTo("[\"Paper\"]");
    }

    @Test
    void jooqQueriesOnBootsDslContextAreLogged() throws Exception {
        // This is the DSLContext built by Spring Boot's jOOQ auto-configuration, so the hook must
        // log queries on Boot's own instance.
        DSLContext dsl = context.getBean(DSLContext.class);
        dsl.execute("CREATE TABLE jooq_book (title VARCHAR(32))");
        // table() and field() take plain names, so the rendered SQL names appear exactly as
        // written, with no quoting.
        dsl.insertInto(table("jooq_book"), field("title")).values("Dune").execute();
        assertThat(dsl.select(field("title")).from(table("jooq_book")).fetch()).hasSize(1);

        JooqLogEvent select = events.await(JooqLogEvent.class, e -> "SELECT".equals(e.getSqlCommandType()));
        assertThat(select.getStoreName()).isEqualTo("data-test");
        assertThat(select.getTraceId()).isEqualTo(traceId);
        // jOOQ renders keywords in lower case here, so the expected text is select title from
        // jooq_book.
        assertThat(select.getSql()).isEqualTo("select title from jooq_book");
        // The result is logged as a JSON array with one object per row, keyed by column name.
        assertThat(select.getSqlResult()).isEqualTo("[{\"title\":\"Dune\"}]");
    }

    @Test
    void xxlJobRunIsLogged() throws Exception {
        // the executor registered each @XxlJob method of the application as a MethodJobHandler
        IJobHandler handler = XxlJobExecutor.loadJobHandler("syncOrders");
        // The registered handler is called directly; no admin triggers jobs in this context.
        handler.execute("day=1");

        XxlJobLogEvent event = events.await(XxlJobLogEvent.class, e -> "syncOrders".equals(e.getName()));
        assertThat(event.getStoreName()).isEqualTo("data-test");
        // The type names the scheduler, while the name is the @XxlJob value.
        assertThat(event.getType()).isEqualTo("XxlJob");
        assertThat(event.getSuccessful()).isTrue();
        assertThat(event.getRequestText()).isEqualTo("day=1");
        // contains is used because the response text is the whole serialized ReturnT, and its
        // other fields are not pinned.
        assertThat(event.getResponseText()).contains("\"content\":\"synced day=1\"");
        // RUNS is static and never reset, so this holds only while this test is the single caller
        // of syncOrders in the JVM.
        assertThat(Jobs.RUNS).hasValue(1);
    }

    @Test
    void rocketMqSendAndConsumptionAreLogged() throws Exception {
        String body = "{\"body\":\"order 1\",\"properties\":{\"tenant\":\"t1\"}}";
        // The destination topic:tag sends to xlog-orders with the tag created, and the KEYS header
        // becomes the message keys.
        context.getBean(RocketMQTemplate.class).syncSend(TOPIC + ":created", MessageBuilder.withPayload(body).setHeader("KEYS", "order-1").build());
        // Waits up to 30 seconds; on a timeout poll returns null and the equality check fails.
        assertThat(CONSUMED.poll(30, TimeUnit.SECONDS)).isEqualTo(body);

        // The event's name is the topic, so filtering on it picks this send.
        RocketMqProducerLogEvent sent = events.await(RocketMqProducerLogEvent.class, e -> TOPIC.equals(e.getName()));
        assertThat(sent.getStoreName()).isEqualTo("data-test");
        assertThat(sent.getTraceId()).isEqualTo(traceId);
        assertThat(sent.getTags()).isEqualTo("created");
        assertThat(sent.getKeys()).isEqualTo("order-1");
        // The payload is the whole JSON string, but only its body value is expected as message
        // text. So {"body":"order 1","properties":{"tenant":"t1"}} logs "order 1" here and
        // {"tenant":"t1"} as the consumer's message properties.
        assertThat(sent.getMessageText()).isEqualTo("order 1");
        assertThat(sent.getSendStatus()).isEqualTo("SEND_OK");
        RocketMqConsumerLogEvent consumed = events.await(RocketMqConsumerLogEvent.class, e -> TOPIC.equals(e.getName()));
        assertThat(consumed.getStoreName()).isEqualTo("data-test");
        assertThat(consumed.getKeys()).isEqualTo("order-1");
        assertThat(consumed.getMessageText()).isEqualTo("order 1");
        assertThat(consumed.getMessageProperties()).isEqualTo("{\"tenant\":\"t1\"}");
        // CONSUME_SUCCESS is expected because the listener returns without throwing.
        assertThat(consumed.getConsumeStatus()).isEqualTo("CONSUME_SUCCESS");
    }

    /** A free port on 127.0.0.1; with below > 0, one whose port - below is free too. */
    static int freePort(int below) {
        // Retries after a failed bind, giving up with the 22nd failure (i from 0 to 21).
        for (int i = 0; ; i++) {
            // Both sockets close when the try ends, so the returned port is free again for the
            // caller to bind. With below = 2 and a first port of 40002, port 40000 must bind as
            // well; if it is taken, the loop tries again.
            try (ServerSocket socket = new ServerSocket(0);
                 ServerSocket other = below == 0 ? null : new ServerSocket(socket.getLocalPort() - below)) {
                // Reached only when every needed bind succeeded. When below is 0 the second
                // resource is null, and try-with-resources skips closing it.
                return socket.getLocalPort();
            } catch (IOException e) {
                // A failure on the second port also counts as one attempt, and a new first port is
                // chosen next time.
                if (i > 20) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        /**
         * The mapper is registered by hand against the auto-configured SqlSessionFactory instead
         * of through mapper scanning.
         */
        @Bean
        MapperFactoryBean<OrderMapper> orderMapper(SqlSessionFactory sqlSessionFactory) {
            MapperFactoryBean<OrderMapper> factory = new MapperFactoryBean<>(OrderMapper.class);
            factory.setSqlSessionFactory(sqlSessionFactory);
            return factory;
        }

        /** The application's XXL-Job executor, without an admin: it only registers the job handlers here. */
        @Bean(destroyMethod = "destroy")
        XxlJobSpringExecutor xxlJobExecutor() {
            XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
            executor.setIp("127.0.0.1");
            // The executor's embedded server needs its own port, so a free one is taken here.
            executor.setPort(freePort(0));
            executor.setLogPath(Path.of(System.getProperty("java.io.tmpdir"), "xlog-xxl-job").toString());
            return executor;
        }

        @Bean
        Jobs jobs() {
            return new Jobs();
        }

        /**
         * The constructor throws if the name server never routes the topic, which fails the
         * context and every test in the class.
         */
        @Bean
        RocketMqServer rocketMqServer() throws Exception {
            return new RocketMqServer();
        }

        @Bean
        OrderListener orderListener() {
            return new OrderListener();
        }
    }

    // The statements are mapped by annotations, so no XML mapper file is needed.
    public interface OrderMapper {
        @Update("CREATE TABLE mybatis_order (id INT, title VARCHAR(32))")
        void create();

        @Insert("INSERT INTO mybatis_order (id, title) VALUES (#{id}, #{title})")
        int insert(@Param("id") int id, @Param("title") String title);

        @Select("SELECT title FROM mybatis_order WHERE id = #{id}")
        String title(@Param("id") int id);
    }

    static class Jobs {
        /**
         * Counts calls to syncOrders across the whole JVM.
         */
        static final AtomicInteger RUNS = new AtomicInteger();

        /**
         * The annotation value is the handler name that the test looks up with loadJobHandler.
         */
        @XxlJob("syncOrders")
        public ReturnT<String> syncOrders(String param) {
            RUNS.incrementAndGet();
            // The ReturnT content is "synced " plus the parameter, so the test's call gives
            // "synced day=1".
            return new ReturnT<>("synced " + param);
        }
    }

    // Subscribes to the test topic under its own consumer group; with String as the type argument,
    // each message arrives as its body text.
    @RocketMQMessageListener(topic = TOPIC, consumerGroup = "xlog-test-consumer", enableMsgTrace = false)
    static class OrderListener implements RocketMQListener<String> {
        @Override
        public void onMessage(String message) {
            // Only the payload string is kept, for the test to compare with what it sent.
            CONSUMED.add(message);
        }
    }

    /** A name server and a broker on 127.0.0.1, with the topic of the test; both stop with the context. */
    static class RocketMqServer implements DisposableBean {
        /**
         * A fresh temp folder holds the name server's config files and the broker's store, and
         * destroy removes it.
         */
        final Path dir = Files.createTempDirectory("xlog-rocketmq");
        final NamesrvController namesrv;
        final BrokerController broker;

        RocketMqServer() throws Exception {
            // as their own start-up classes do: requests carry the protocol version (else the name server reads the
            // broker's registration in the oldest format and finds no topics); no TLS (saves generating certificates)
            System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
            TlsSystemConfig.tlsMode = TlsMode.DISABLED;
            NamesrvConfig namesrvConfig = new NamesrvConfig();
            namesrvConfig.setKvConfigPath(dir.resolve("kvConfig.json").toString());
            namesrvConfig.setConfigStorePath(dir.resolve("namesrv.properties").toString());
            NettyServerConfig namesrvServer = new NettyServerConfig();
            // This is the same port the dynamic property gave to the application's RocketMQ
            // clients.
            namesrvServer.setListenPort(NAME_SERVER_PORT);
            namesrv = new NamesrvController(namesrvConfig, namesrvServer, new NettyClientConfig());
            namesrv.initialize();
            namesrv.start();

            BrokerConfig brokerConfig = new BrokerConfig();
            brokerConfig.setBrokerName("broker-a");
            brokerConfig.setBrokerIP1("127.0.0.1");
            // The broker registers its topics with the name server the test started.
            brokerConfig.setNamesrvAddr("127.0.0.1:" + NAME_SERVER_PORT);
            NettyServerConfig brokerServer = new NettyServerConfig();
            // the broker also listens on port - 2
            brokerServer.setListenPort(freePort(2));
            MessageStoreConfig storeConfig = new MessageStoreConfig();
            storeConfig.setStorePathRootDir(dir.resolve("store").toString());
            storeConfig.setStorePathCommitLog(dir.resolve("store/commitlog").toString());
            // The HA port is separate from the listen port and needs a free port of its own.
            storeConfig.setHaListenPort(freePort(0));
            // 4 << 20 is 4,194,304 bytes (4 MiB) per commit-log file, which keeps the temp store
            // small.
            storeConfig.setMappedFileSizeCommitLog(4 << 20);
            // Small index limits keep the store's index files small.
            storeConfig.setMaxIndexNum(1000);
            storeConfig.setMaxHashSlotNum(100);
            // The test sends no timed messages, so the timer wheel is switched off.
            storeConfig.setTimerWheelEnable(false);
            broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
            broker.initialize();
            broker.start();
            // Creates the topic with 1 read queue and 1 write queue, so the send and the listener
            // have a queue to use.
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(TOPIC, 1, 1));
            // registers again until the name server routes the topic (a busy build has seen it miss the first time)
            Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> {
                broker.registerBrokerAll(true, false, true);
                // A non-null route means the name server now knows the topic and the wait ends.
                // After 30 seconds Awaitility throws instead, and bean creation fails.
                return namesrv.getRouteInfoManager().pickupTopicRouteData(TOPIC) != null;
            });
        }

        @Override
        public void destroy() {
            // The broker stops first, in the reverse of start-up order.
            broker.shutdown();
            namesrv.shutdown();
            // Removes the whole temp folder, store included, once both servers have shut down.
            FileSystemUtils.deleteRecursively(dir.toFile());
        }
    }
}
