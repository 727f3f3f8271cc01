package com.calnelor.xlog.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.xlog.core.constant.RpcUserAgent;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.ElasticsearchLogEvent;
import com.calnelor.xlog.core.model.impl.RabbitMqConsumerLogEvent;
import com.calnelor.xlog.core.model.impl.RabbitMqProducerLogEvent;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * OkHttp, Apache HttpClient 4, Elasticsearch RestClient and RabbitMQ (the local server) switched on by their
 * properties in an application context. The library classes are rewritten by the starter's preparing
 * listener when the first context starts, so no field, parameter or lambda of this class names a rewritten
 * class (JUnit reads them before that).
 */
@SpringBootTest(classes = ClientStarterTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "xlog.enabled=true", "xlog.store-name=client-test", "xlog.log-sender.mock.enabled=true", "xlog.object-sender.oss.enabled=false",
        "xlog.rpc.ok-http.enabled=true", "xlog.rpc.apache-client.enabled=true", "xlog.elasticsearch.rest-client.enabled=true",
        "xlog.rabbit-mq.producer.enabled=true", "xlog.rabbit-mq.consumer.enabled=true",
        "spring.rabbitmq.host=127.0.0.1", "spring.rabbitmq.port=5672", "spring.rabbitmq.username=guest", "spring.rabbitmq.password=guest",
        "spring.rabbitmq.listener.simple.default-requeue-rejected=false"})
class ClientStarterTest {

    // The random suffix gives each run its own queue, so messages left over from an earlier run on
    // a shared broker are never picked up.
    static final String QUEUE = "xlog-test-" + UUID.randomUUID();
    // The listener thread fills this and the test thread polls it; a blocking queue lets the test
    // wait with a timeout.
    static final BlockingQueue<String> CONSUMED = new LinkedBlockingQueue<>();
    // Started during class initialization so BASE below can be built from the bound port; one
    // server serves every test, the Elasticsearch one included.
    static final HttpServer SERVER = server();
    static final String BASE = "http://127.0.0.1:" + SERVER.getAddress().getPort();

    @Autowired
    ApplicationContext context;
    // Rebuilt before every test from the injected context.
    Events events;
    String traceId;

    @DynamicPropertySource
    static void queue(DynamicPropertyRegistry registry) {
        // Publishes QUEUE as test.queue, so the listener's ${test.queue} placeholder resolves to
        // this run's queue name.
        registry.add("test.queue", () -> QUEUE);
    }

    @BeforeEach
    void start() {
        events = new Events(context);
        LogContext.init();
        // Captured after init, so each test can compare it with the trace id carried by the events
        // it triggers.
        traceId = LogContext.getTraceId();
    }

    @AfterEach
    void clear() {
        // Ends this test's trace so the next test's init begins a new one.
        LogContext.clear();
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        SERVER.stop(0);
    }

    @Test
    void okHttpCallIsLogged() throws Exception {
        // The response body must still read as the server's JSON after xlog's hook has recorded
        // it, so logging must not consume the body.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(BASE + "/orders?id=1").build()).execute()) {
            assertThat(response.body().string()).isEqualTo("{\"code\":\"0\",\"path\":\"/orders\"}");
        }
        // Filtering on the OkHttp user agent separates this call's event from RPC events that the
        // other HTTP tests may log in the same context.
        RpcLogEvent event = events.await(RpcLogEvent.class, e -> RpcUserAgent.OKHTTP4.toName().equals(e.getUserAgent()));
        assertThat(event.getStoreName()).isEqualTo("client-test");
        assertThat(event.getTraceId()).isEqualTo(traceId);
        assertThat(event.getMethod()).isEqualTo("GET");
        // The logged URL keeps its query string, unlike the path the server echoes.
        assertThat(event.getUrl()).isEqualTo(BASE + "/orders?id=1");
        assertThat(event.getResponseText()).isEqualTo("{\"code\":\"0\",\"path\":\"/orders\"}");
    }

    @Test
    void apacheHttpClientCallIsLogged() throws Exception {
        // The client and the response are both closed once the entity has been read.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(BASE + "/invoices"))) {
            // the listener buffers the entity; the caller still reads it
            assertThat(EntityUtils.toString(response.getEntity())).isEqualTo("{\"code\":\"0\",\"path\":\"/invoices\"}");
        }
        RpcLogEvent event = events.await(RpcLogEvent.class, e -> RpcUserAgent.APACHE_CLIENT.toName().equals(e.getUserAgent()));
        assertThat(event.getStoreName()).isEqualTo("client-test");
        assertThat(event.getTraceId()).isEqualTo(traceId);
        // Only the leading status code is pinned; the rest of the logged status text is not
        // checked.
        assertThat(event.getHttpStatus()).startsWith("200");
        assertThat(event.getResponseText()).isEqualTo("{\"code\":\"0\",\"path\":\"/invoices\"}");
    }

    @Test
    void elasticsearchRestClientCallIsLogged() throws Exception {
        // RestClient points at the same JDK server, which answers any path, so no Elasticsearch
        // node is needed.
        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", SERVER.getAddress().getPort())).build()) {
            Request search = new Request("POST", "/orders/_search");
            search.setJsonEntity("{\"query\":{\"match_all\":{}}}");
            // The server discards the query body and echoes the path, so the expected reply is
            // {"code":"0","path":"/orders/_search"}.
            assertThat(EntityUtils.toString(client.performRequest(search).getEntity())).isEqualTo("{\"code\":\"0\",\"path\":\"/orders/_search\"}");
        }
        // Any Elasticsearch event is accepted, since only this test makes RestClient calls.
        ElasticsearchLogEvent event = events.await(ElasticsearchLogEvent.class, e -> true);
        assertThat(event.getStoreName()).isEqualTo("client-test");
        assertThat(event.getTraceId()).isEqualTo(traceId);
        // The name is the last path segment, _search, while the endpoint keeps the full path
        // /orders/_search.
        assertThat(event.getName()).isEqualTo("_search");
        assertThat(event.getEndpoint()).isEqualTo("/orders/_search");
        assertThat(event.getRequestText()).isEqualTo("{\"query\":{\"match_all\":{}}}");
    }

    @Test
    void rabbitMqSendAndConsumptionShareOneTrace() throws Exception {
        // The empty exchange name is AMQP's default exchange, which routes by queue name, so the
        // message goes straight into QUEUE.
        context.getBean(RabbitTemplate.class).convertAndSend("", QUEUE, "hello");
        // Waits up to 10 seconds for the listener; on a timeout poll returns null and the equality
        // check fails.
        assertThat(CONSUMED.poll(10, TimeUnit.SECONDS)).isEqualTo("hello");

        // Filtering by queue name picks this queue's producer event; the message-text filter below
        // does the same for the consumer event.
        RabbitMqProducerLogEvent sent = events.await(RabbitMqProducerLogEvent.class, e -> QUEUE.equals(e.getName()));
        assertThat(sent.getTraceId()).isEqualTo(traceId);
        // The producer event's message id is expected to be the trace id itself.
        assertThat(sent.getMessageId()).isEqualTo(traceId);
        assertThat(sent.getMessageText()).isEqualTo("hello");
        RabbitMqConsumerLogEvent consumed = events.await(RabbitMqConsumerLogEvent.class, e -> "hello".equals(e.getMessageText()));
        assertThat(consumed.getStoreName()).isEqualTo("client-test");
        assertThat(consumed.getName()).isEqualTo(QUEUE);
        // Consumption runs on the listener's thread, yet it must carry the sender's trace id, so
        // the trace has to travel with the message.
        assertThat(consumed.getTraceId()).isEqualTo(traceId);
        // A null throwable marks a consumption that completed normally.
        assertThat(consumed.getThrowable()).isNull();
    }

    @Test
    void failedConsumptionIsLoggedWithItsThrowable() throws Exception {
        // The listener throws for this text. Because default-requeue-rejected is false in the
        // properties, the rejected message is dropped rather than redelivered over and over.
        context.getBean(RabbitTemplate.class).convertAndSend("", QUEUE, "fail");
        RabbitMqConsumerLogEvent consumed = events.await(RabbitMqConsumerLogEvent.class, e -> "fail".equals(e.getMessageText()));
        assertThat(consumed.getTraceId()).isEqualTo(traceId);
        // hasRootCauseMessage looks through wrapping exceptions, since the listener container can
        // wrap the IllegalStateException before xlog sees it.
        assertThat(consumed.getThrowable()).hasRootCauseMessage("consumer failed");
    }

    /** Answers {"code":"0","path":...} to every request. */
    static HttpServer server() {
        try {
            // Port 0 lets the operating system choose a free port; a backlog of 0 means the system
            // default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                // The request body is read in full before replying, so clients that send one, such
                // as the search POST, finish writing.
                ex.getRequestBody().readAllBytes();
                // Only the path goes into the reply, not the query, so /orders?id=1 gets the
                // answer {"code":"0","path":"/orders"}.
                byte[] out = ("{\"code\":\"0\",\"path\":\"" + ex.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json");
                // Passing the exact byte length sends a fixed Content-Length instead of a chunked
                // body.
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                // Closing the exchange ends the response so the client's read completes.
                ex.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            // The exception is wrapped because this method runs from a static field initializer,
            // where checked exceptions cannot be thrown; the test class then fails to load.
            throw new IllegalStateException(e);
        }
    }

    // A minimal boot configuration. Auto-configuration supplies the RabbitMQ template and listener
    // container, and @Import adds Consumer as a bean.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Consumer.class)
    static class App {
    }

    /** The application's consumer, on a queue of this run that goes away with its last consumer. */
    static class Consumer {
        /**
         * queuesToDeclare makes the context declare the queue itself. The queue is non-durable and
         * auto-deleted, so nothing of this run stays on the broker.
         */
        @RabbitListener(queuesToDeclare = @Queue(name = "${test.queue}", durable = "false", autoDelete = "true"))
        void receive(String text) {
            // The "fail" text makes the listener throw, which the failure test needs to get a
            // throwable in the consumer event.
            if ("fail".equals(text)) {
                throw new IllegalStateException("consumer failed");
            }
            CONSUMED.add(text);
        }
    }
}
