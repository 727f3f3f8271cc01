/*
 * Runs a real RestClient against a local HttpServer with the xlog listener placed in the client's
 * static _listener field, then checks the three events it records: a search with its body, a
 * black-listed bulk path without its body, and a 404 that still raises ResponseException to the
 * caller while its event keeps that exception.
 */
package com.calnelor.xlog.elasticsearch;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.ElasticsearchLogEvent;
import com.calnelor.xlog.core.model.setting.XlogElasticsearchSettings;
import com.calnelor.xlog.core.model.setting.common.UriPattern;
import com.calnelor.xlog.elasticsearch.model.impl.XlogElasticsearchRestClientListenerImpl;
import com.calnelor.xlog.logsender.model.LogSender;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class XlogElasticsearchRestClientListenerImplTest {

    static {
        // before anything loads RestClient
        ElasticsearchPreparing.prepare();
    }

    @Test
    void performRequestIsLogged() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Drains the request body before replying so that the exchange can complete.
            ex.getRequestBody().readAllBytes();
            // Any path under /missing gets a 404; all other paths get 200 with an empty hits
            // object.
            boolean missing = ex.getRequestURI().getPath().startsWith("/missing");
            byte[] out = (missing ? "{\"status\":404}" : "{\"hits\":{}}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(missing ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();

        List<LogEvent> events = new CopyOnWriteArrayList<>();
        XlogElasticsearchSettings settings = new XlogElasticsearchSettings();
        UriPattern black = new UriPattern();
        // Matches whole paths ending in /_bulk, such as /orders/_bulk below; with no method
        // pattern set, any method matches.
        black.setUrlPattern(".*/_bulk");
        settings.getRequestText().setBlackPathPattern(black);
        // The _listener field exists only in the rewritten RestClient, so the test sets it by
        // reflection, with a null target because the field is static.
        RestClient.class.getDeclaredField("_listener").set(null, new XlogElasticsearchRestClientListenerImpl(new LogSender() {
            // Collects each event instead of sending it; the JSON overload is not used here.
            public void send(LogEvent event) { events.add(event); }
            public void send(String jsonString) { }
        }, "store", settings));

        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", server.getAddress().getPort())).build()) {
            Request search = new Request("POST", "/orders,invoices/_search");
            search.setJsonEntity("{\"query\":{\"match_all\":{}}}");
            // The caller still reads the body the server wrote.
            assertEquals("{\"hits\":{}}", EntityUtils.toString(client.performRequest(search).getEntity()));

            // a black-listed path keeps its event but not its body
            Request bulk = new Request("POST", "/orders/_bulk");
            bulk.setJsonEntity("{\"index\":{}}\n");
            client.performRequest(bulk);

            // the failure reaches the caller and the event carries it (no lambda here: JUnit reads this class's
            // method parameter types, which would load RestClient, before the static block runs)
            try {
                client.performRequest(new Request("GET", "/missing/_search"));
                fail("404 must throw");
            } catch (ResponseException expected) {
                assertEquals(404, expected.getResponse().getStatusLine().getStatusCode());
            }
        } finally {
            // Stops the server in finally so that it shuts down even when an assertion fails.
            server.stop(0);
        }

        // The requests run one after another, so their events arrive in call order.
        assertEquals(3, events.size());
        ElasticsearchLogEvent event = (ElasticsearchLogEvent) events.get(0);
        assertEquals("POST", event.getMethod());
        assertEquals("/orders,invoices/_search", event.getEndpoint());
        assertEquals("_search", event.getName());
        // "orders,invoices" names two indexes separated by a comma.
        assertEquals(2, event.getIndexCount());
        assertEquals("{\"query\":{\"match_all\":{}}}", event.getRequestText());
        // The status is stored as text.
        assertEquals("200", event.getHttpStatus());

        ElasticsearchLogEvent bulkEvent = (ElasticsearchLogEvent) events.get(1);
        assertEquals("_bulk", bulkEvent.getName());
        assertNull(bulkEvent.getRequestText());

        ElasticsearchLogEvent missing = (ElasticsearchLogEvent) events.get(2);
        assertEquals("/missing/_search", missing.getEndpoint());
        assertInstanceOf(ResponseException.class, missing.getThrowable());
    }
}
