/*
 * Ships data to endpoints started inside the test: events go through KafkaLogAppender to an
 * embedded Kafka broker and are read back by a consumer, and a byte array goes through
 * OssObjectAppender to a local HTTP server that records the upload. Each test starts its broker or
 * server and stops it in a finally block, so a failed assertion does not leave it running.
 */
package com.calnelor.xlog.logsender;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.calnelor.xlog.core.model.impl.MyBatisLogEvent;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.logsender.model.impl.DefaultLogSender;
import com.calnelor.xlog.logsender.model.impl.DefaultObjectSender;
import com.calnelor.xlog.logsender.model.impl.KafkaLogAppender;
import com.calnelor.xlog.logsender.model.impl.OssObjectAppender;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShippingTest {

    @Test
    void shipsEventsToKafka() {
        // One broker with one partition for the xlog-test topic; with a single partition the
        // consumer reads records in the order they were produced.
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1, "xlog-test");
        // afterPropertiesSet starts the broker, and destroy in the finally block shuts it down.
        broker.afterPropertiesSet();
        try {
            DefaultLogSender sender = new DefaultLogSender(null);
            // No object appender is set on this DefaultObjectSender; both events are far below the
            // 985661-byte limit the Kafka appender compacts against.
            sender.addLogAppender(new KafkaLogAppender(10, "xlog-test", List.of(broker.getBrokersAsString()), new DefaultObjectSender()));
            RpcLogEvent rpc = new RpcLogEvent();
            rpc.setName("/orders");
            rpc.setHttpStatus("200 OK");
            MyBatisLogEvent myBatis = new MyBatisLogEvent();
            myBatis.setName("InvoiceMapper.getById");
            myBatis.setSql("select * from t_invoice where id = 1");
            sender.send(rpc);
            sender.send(myBatis);

            Properties properties = new Properties();
            properties.put("bootstrap.servers", broker.getBrokersAsString());
            properties.put("group.id", "xlog-test");
            // Earliest makes the new group read records produced before it subscribed.
            properties.put("auto.offset.reset", "earliest");
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
                consumer.subscribe(List.of("xlog-test"));
                List<JSONObject> received = new ArrayList<>();
                // Polls in 500 ms steps until both records arrive or 30 seconds pass, so a slow
                // broker fails the size check instead of hanging.
                long deadline = System.currentTimeMillis() + 30_000;
                while (received.size() < 2 && System.currentTimeMillis() < deadline) {
                    for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                        received.add(JSON.parseObject(record.value()));
                    }
                }
                assertEquals(2, received.size());
                // Rpc comes first because both events pass through the same queue and worker in
                // send order.
                assertEquals("Rpc", received.get(0).getString("type"));
                assertEquals("200 OK", received.get(0).getString("httpStatus"));
                assertEquals("MyBatis", received.get(1).getString("type"));
                assertEquals("select * from t_invoice where id = 1", received.get(1).getString("sql"));
            }
        } finally {
            broker.destroy();
        }
    }

    @Test
    void putsLargeTextsIntoOss() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CompletableFuture<Map.Entry<String, byte[]>> put = new CompletableFuture<>();
        server.createContext("/", exchange -> {
            // Records the first request as method and path with its body; later requests cannot
            // change a completed future.
            put.complete(Map.entry(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes()));
            exchange.getResponseHeaders().add("ETag", "\"etag\"");
            // Answers 200 with an ETag header and, with length -1, no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            OssObjectAppender.Option option = new OssObjectAppender.Option();
            // The upload goes to the intranet endpoint, while the returned URL is built from the
            // bucket and the internet endpoint, as the assertions show.
            option.setIntranetEndPoint("http://127.0.0.1:" + server.getAddress().getPort());
            option.setInternetEndPoint("oss.test");
            option.setBucketName("logs");
            option.setAccessKeyId("id");
            option.setSecretAccessKey("secret");
            byte[] data = "{\"large\":true}".getBytes();

            // The upload is awaited through the future rather than assumed done when offer
            // returns.
            String url = new OssObjectAppender(10, option).offer(data, "json");

            Map.Entry<String, byte[]> received = put.get(30, TimeUnit.SECONDS);
            String key = url.substring("https://logs.oss.test/".length());
            assertTrue(url.startsWith("https://logs.oss.test/Xlog/LargeMessage/"), url);
            // The request path puts the bucket first, then the same key the URL ends with.
            assertEquals("PUT /logs/" + key, received.getKey());
            assertArrayEquals(data, received.getValue());
        } finally {
            server.stop(0);
        }
    }
}
