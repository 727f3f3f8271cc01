/*
 * Installs the RPC listener on OkHttp's RealCall through a static _listener field and sends five
 * real requests to a local HTTP server. The handler echoes the method and body, or for /broken
 * cuts the response short, and the test checks which calls produced events and what they hold:
 * method, URL, name, request and response text, status and any thrown error.
 */
package com.calnelor.xlog.okhttp;

import com.calnelor.xlog.core.constant.RpcUserAgent;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.model.setting.common.UriPattern;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.okhttp.model.impl.XlogOkHttpRealCallListener;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs on OkHttp 4 and, in a JVM of its own with okhttp.agent=OKHTTP3, on OkHttp 3.14.9 (see the pom).
 */
class XlogOkHttpRealCallListenerTest {

    static {
        // before anything loads RealCall
        XlogOkHttpPreparing.prepare();
    }

    /**
     * Selects the OkHttp flavour under test, which decides the RealCall class name and the
     * expected userAgent; it defaults to OKHTTP4.
     */
    static final RpcUserAgent AGENT = RpcUserAgent.valueOf(System.getProperty("okhttp.agent", "OKHTTP4"));

    @Test
    void executeIsLogged() throws Exception {
        // Port 0 takes any free port; the real one is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/broken")) {
                // announces 100 bytes, sends 7 and drops the connection
                ex.sendResponseHeaders(200, 100);
                ex.getResponseBody().write("partial".getBytes(StandardCharsets.UTF_8));
                ex.getResponseBody().flush();
                ex.close();
                return;
            }
            // Echoes method then body, so a POST of "id=1" gets {"code":"0","echo":"POSTid=1"} and
            // a GET gets just "GET" as its echo.
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = ("{\"code\":\"0\",\"echo\":\"" + ex.getRequestMethod() + in + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        List<LogEvent> events = new CopyOnWriteArrayList<>();
        XlogRpcSettings settings = new XlogRpcSettings();
        UriPattern black = new UriPattern();
        black.setUrlPattern(".*/health");
        settings.setBlackUrlPattern(black);
        // as the starter's configurations do (OkHttp 3's RealCall is package-private)
        Field listener = Class.forName(AGENT == RpcUserAgent.OKHTTP3 ? "okhttp3.RealCall" : "okhttp3.internal.connection.RealCall")
                .getDeclaredField("_listener");
        // The field is static, hence set(null, ...), so one listener serves every call in this
        // JVM.
        listener.setAccessible(true);
        listener.set(null, new XlogOkHttpRealCallListener(new LogSender() {
            public void send(LogEvent event) { events.add(event); }
            public void send(String jsonString) { }
        }, "store", settings, AGENT));

        // The client gets no interceptor of its own; events come only from the RealCall listener.
        OkHttpClient client = new OkHttpClient();
        try {
            Request post = new Request.Builder().url(base + "/orders")
                    .post(RequestBody.create(MediaType.get("text/plain"), "id=1")).build();
            try (Response response = client.newCall(post).execute()) {
                assertEquals("{\"code\":\"0\",\"echo\":\"POSTid=1\"}", response.body().string());
            }
            try (Response response = client.newCall(new Request.Builder().url(base + "/orders?id=1").build()).execute()) {
                assertEquals("{\"code\":\"0\",\"echo\":\"GET\"}", response.body().string());
            }
            try (Response response = client.newCall(new Request.Builder().url(base + "/health").build()).execute()) {
                assertEquals(200, response.code());
            }
            // a body that can be written once reaches the server whole
            try (Response response = client.newCall(new Request.Builder().url(base + "/orders").post(oneShot("id=2")).build()).execute()) {
                assertEquals("{\"code\":\"0\",\"echo\":\"POSTid=2\"}", response.body().string());
            }
            // a body that breaks off gives the caller the read error
            assertThrows(IOException.class, () -> {
                try (Response response = client.newCall(new Request.Builder().url(base + "/broken").build()).execute()) {
                    response.body().string();
                }
            });
        } finally {
            server.stop(0);
        }

        // Events in order: the POST, the GET, the one-shot POST and the broken download; /health
        // is absent.
        assertEquals(4, events.size());
        RpcLogEvent event = (RpcLogEvent) events.get(0);
        assertEquals(AGENT.toName(), event.getUserAgent());
        assertEquals("POST", event.getMethod());
        assertEquals(base + "/orders", event.getUrl());
        assertEquals("/orders", event.getName());
        // The request body was captured while the server still received it whole, and the response
        // text matches what the caller read, so logging left the body readable.
        assertEquals("id=1", event.getRequestText());
        assertEquals("200 OK", event.getHttpStatus());
        assertEquals("{\"code\":\"0\",\"echo\":\"POSTid=1\"}", event.getResponseText());

        RpcLogEvent get = (RpcLogEvent) events.get(1);
        assertEquals("GET", get.getMethod());
        assertEquals(base + "/orders?id=1", get.getUrl());
        // A GET has no body, so there is no request text.
        assertNull(get.getRequestText());
        assertEquals("{\"code\":\"0\",\"echo\":\"GET\"}", get.getResponseText());
        // The one-shot POST: its event holds no error even though the body could be written only
        // once.
        assertNull(events.get(2).getThrowable());
        // The truncated download records the same kind of IOException the caller got.
        assertInstanceOf(IOException.class, events.get(3).getThrowable());
    }

    /**
     * Backed by a stream that reads out once, so a second writeTo would send nothing; isOneShot
     * tells OkHttp the body may be written only once.
     */
    static RequestBody oneShot(String text) {
        InputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        return new RequestBody() {
            public MediaType contentType() { return MediaType.get("text/plain"); }
            public void writeTo(BufferedSink sink) throws IOException { sink.write(in.readAllBytes()); }
            public boolean isOneShot() { return true; }
        };
    }
}
