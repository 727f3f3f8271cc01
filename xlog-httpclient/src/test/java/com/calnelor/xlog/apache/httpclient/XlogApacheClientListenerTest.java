package com.calnelor.xlog.apache.httpclient;

import com.calnelor.xlog.apache.httpclient.model.impl.XlogApacheClientListener;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.model.setting.common.UriPattern;
import com.calnelor.xlog.logsender.model.LogSender;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class XlogApacheClientListenerTest {

    static {
        // before anything loads CloseableHttpClient
        XlogApacheClientPreparing.prepare();
    }

    static HttpServer server;
    static String base;
    final List<LogEvent> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the actual bound port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers {"code":"0",...} to a POST (echoing its content type and body), {"code":"E1"} to a GET, a PNG to /logo.png
        server.createContext("/", ex -> {
            // The request body is read fully for every method, even when the reply does not use
            // it.
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean png = ex.getRequestURI().getPath().endsWith(".png");
            byte[] out = (png ? "PNG" : "POST".equals(ex.getRequestMethod()) ? "{\"code\":\"0\",\"type\":\"" + ex.getRequestHeaders().getFirst("Content-Type") + "\",\"echo\":" + in + "}" : "{\"code\":\"E1\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", png ? "image/png" : "application/json");
            // The length is the byte count of out, so a multi-byte character like é is counted
            // correctly.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void postAndGetAreLoggedAndBlackUrlIsSkipped() throws Exception {
        XlogRpcSettings settings = new XlogRpcSettings();
        // A response counts as successful only if its code is in this list, here just "0".
        settings.setSuccessfulResponseCodes(List.of("0"));
        UriPattern black = new UriPattern();
        black.setUrlPattern(".*/health");
        settings.setBlackUrlPattern(black);
        // as the starter's configuration does
        CloseableHttpClient.class.getDeclaredField("_listener").set(null, new XlogApacheClientListener(new LogSender() {
            // Only the LogEvent overload collects; the JSON string overload discards its input.
            public void send(LogEvent event) { events.add(event); }
            public void send(String jsonString) { }
        }, "store", settings));

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(base + "/orders");
            // ContentType.APPLICATION_JSON carries a UTF-8 charset, which the server echoes back
            // as "application/json; charset=UTF-8", and é is sent as two bytes.
            post.setEntity(new StringEntity("{\"id\":\"é1\"}", ContentType.APPLICATION_JSON));
            post.addHeader("X-Order", "1");
            try (CloseableHttpResponse response = client.execute(post)) {
                assertEquals("{\"code\":\"0\",\"type\":\"application/json; charset=UTF-8\",\"echo\":{\"id\":\"é1\"}}", EntityUtils.toString(response.getEntity()));
            }
            // A host plus a relative request still records the full url with its query, as checked
            // below.
            try (CloseableHttpResponse response = client.execute(HttpHost.create(base), new HttpGet("/orders?id=1"))) {
                assertEquals("{\"code\":\"E1\"}", EntityUtils.toString(response.getEntity()));
            }
            // Answered normally, but the URL matches the black pattern, so no event is added.
            try (CloseableHttpResponse response = client.execute(new HttpGet(base + "/health"))) {
                assertEquals(200, response.getStatusLine().getStatusCode());
            }
            try (CloseableHttpResponse response = client.execute(new HttpGet(base + "/logo.png"))) {
                assertEquals("PNG", EntityUtils.toString(response.getEntity()));
            }
        }

        // Four calls, three events: the health call is the one skipped.
        assertEquals(3, events.size());
        RpcLogEvent post = (RpcLogEvent) events.get(0);
        assertEquals("POST", post.getMethod());
        assertEquals(base + "/orders", post.getUrl());
        // The name is the path alone: "/orders" for both the POST and the GET with ?id=1.
        assertEquals("/orders", post.getName());
        assertEquals("{\"id\":\"é1\"}", post.getRequestText());
        assertEquals("200 OK", post.getHttpStatus());
        // Only the header set on the request appears, written as name:value.
        assertEquals("X-Order:1", post.getHeaders());
        assertTrue(post.getResponseHeader().contains("Content-type:application/json"), post.getResponseHeader());
        assertEquals("{\"code\":\"0\",\"type\":\"application/json; charset=UTF-8\",\"echo\":{\"id\":\"é1\"}}", post.getResponseText());
        assertEquals("ApacheClient", post.getUserAgent());
        // True because the body's code "0" is in the success list.
        assertTrue(post.getSuccessful());

        RpcLogEvent get = (RpcLogEvent) events.get(1);
        assertEquals("GET", get.getMethod());
        assertEquals(base + "/orders?id=1", get.getUrl());
        assertEquals("/orders", get.getName());
        // A GET without an entity records null request text.
        assertNull(get.getRequestText());
        assertEquals("{\"code\":\"E1\"}", get.getResponseText());
        // False despite HTTP 200, because "E1" is not in the success list.
        assertFalse(get.getSuccessful());

        // a file response keeps its size, not its text
        RpcLogEvent file = (RpcLogEvent) events.get(2);
        assertEquals("image/png", file.getContentType());
        assertNull(file.getResponseText());
        // 3 is the byte length of "PNG".
        assertEquals(3, file.getResponseSize());
    }
}
