/*
 * Runs the starter inside a full web application on a random port and checks the events it logs
 * for inbound requests, RestTemplate and Feign calls, a @Scheduled job, an @XlogMethod call and
 * startup. A JDK HttpServer started in static initialization serves the YAML in SETTINGS as the
 * live settings, and its URL is fed to the context through a dynamic property. Tests send real
 * HTTP requests to the app, then await the matching events through one static Events reader shared
 * by all tests. A few tests send a marker request after the ones that must not be logged, await
 * the marker's event, and then check that seen holds no event for the others.
 */
package com.calnelor.xlog.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.ApiLogEvent;
import com.calnelor.xlog.core.model.impl.DefaultLogEvent;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.core.model.impl.XlogVersionEvent;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.springboot.setting.model.impl.XlogRemoteSettingWorkerImpl;
import com.calnelor.xlog.springboot.xlogmethod.annotation.XlogMethod;
import com.sun.net.httpserver.HttpServer;

import feign.httpclient.ApacheHttpClient;
import feign.Request;
import feign.RequestTemplate;
import feign.Response;

import io.swagger.annotations.ApiOperation;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * The starter as an application gets it: web request log, RestTemplate, Feign, @Scheduled,
 * @XlogMethod, the version event and live settings pulled from a local URL.
 */
@SpringBootTest(classes = WebStarterTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "xlog.enabled=true", "xlog.store-name=starter-test", "xlog.log-sender.mock.enabled=true", "xlog.object-sender.oss.enabled=false",
        "xlog.api.enabled=true", "xlog.api.url-pattern=/api/.*",
        "xlog.rpc.rest-template.enabled=true", "xlog.rpc.feign.enabled=true",
        "xlog.schedule.spring-boot-schedule.enabled=true", "xlog.method.aop.enabled=true"})
class WebStarterTest {

    /** The live settings the local settings server hands out. */
    static final String RULES = "  successfulResponseCodes: ['0']\nrpc:\n  blackUrlPattern:\n    urlPattern: .*/api/black\n    methodPattern: get\n";
    // Concatenated with RULES, whose lines start with two spaces, so successfulResponseCodes lands
    // under api: next to blackUrlPattern, while rpc: stays a top-level key; the initial text
    // blacklists /api/black and anything after it from the API log.
    static final AtomicReference<String> SETTINGS = new AtomicReference<>("api:\n  blackUrlPattern: /api/black.*\n" + RULES);
    // Started during class initialization, before the context starts, because the dynamic property
    // below needs its port; it is stopped in @AfterAll.
    static final HttpServer SETTINGS_SERVER = settingsServer();

    @LocalServerPort
    int port;
    @Autowired
    ApplicationContext context;
    /** One reader for the class's one context, so events a test passes over stay for the others. */
    static Events events;

    @DynamicPropertySource
    static void settingsUrl(DynamicPropertyRegistry registry) {
        // The supplier is evaluated when the context resolves the property, and reads the port the
        // OS bound for the server.
        registry.add("xlog.setting.url", () -> "http://localhost:" + SETTINGS_SERVER.getAddress().getPort() + "/xlog.yml");
    }

    @BeforeEach
    void events() {
        // Created on the first test instance, because the context is injected per instance, and
        // then kept for the rest of the class.
        if (events == null) {
            events = new Events(context);
        }
    }

    @AfterAll
    static void stop() {
        // Stops the settings server without waiting for open exchanges.
        SETTINGS_SERVER.stop(0);
    }

    @Test
    void apiRequestIsLogged() throws Exception {
        // A three-part token whose middle part is the base64url form of {"tenantId":"t-1"}; the
        // event's tenant info is expected to carry t-1.
        String token = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"tenantId\":\"t-1\"}".getBytes(StandardCharsets.UTF_8)) + ".s";
        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/api/hello?q=1"))
                .header("X-Trace-Id", "upstream-trace").header("x-access-token", token).header("x-demo", "d1")
                .POST(HttpRequest.BodyPublishers.ofString("{\"say\":\"hi\"}")));

        assertThat(response.body()).isEqualTo("hello {\"say\":\"hi\"}");
        ApiLogEvent event = events.await(ApiLogEvent.class, e -> "/api/hello".equals(e.getName()));
        assertThat(event.getMethod()).isEqualTo("POST");
        assertThat(event.getUrl()).isEqualTo("http://localhost:" + port + "/api/hello?q=1");
        // Headers are logged as "name: value" text.
        assertThat(event.getHeaders()).contains("x-demo: d1");
        assertThat(event.getRequestText()).isEqualTo("{\"say\":\"hi\"}");
        assertThat(event.getHttpStatus()).isEqualTo("200");
        assertThat(event.getResponseText()).isEqualTo(response.body());
        assertThat(event.getStoreName()).isEqualTo("starter-test");
        // The incoming X-Trace-Id is not reused; the request gets a new trace id and the caller's
        // id becomes its parent.
        assertThat(event.getTraceId()).isNotBlank().isNotEqualTo("upstream-trace");
        assertThat(event.getParentTraceId()).isEqualTo("upstream-trace");
        assertThat(event.getTenantInfo().getTenantId()).isEqualTo("t-1");
        // The entry is the handler's class name plus method name, and the operation text comes
        // from @ApiOperation.
        assertThat(event.getEntry()).isEqualTo(Api.class.getName() + ".hello");
        assertThat(event.getApiOperation()).isEqualTo("say hello");
    }

    @Test
    void uncaughtExceptionGetsDefaultErrorResponse() throws Exception {
        // No exception advice is in this app, so the error body checked below is the default one.
        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/api/boom")));

        assertThat(response.statusCode()).isEqualTo(500);
        // The body carries code "500" and the exception's class and message.
        assertThat(response.body()).contains("\"code\":\"500\"").contains("IllegalStateException: boom");
        ApiLogEvent event = events.await(ApiLogEvent.class, e -> "/api/boom".equals(e.getName()));
        assertThat(event.getThrowable()).isInstanceOf(IllegalStateException.class).hasMessage("boom");
        assertThat(event.getSuccessful()).isFalse();
        assertThat(event.getHttpStatus()).isEqualTo("500");
        // The logged response text is the same error body the client got.
        assertThat(event.getResponseText()).isEqualTo(response.body());
    }

    @Test
    void urlPatternAndLiveSettingsSelectWhatIsLogged() throws Exception {
        // outside xlog.api.url-pattern, and on the black pattern of the served settings
        assertThat(send(HttpRequest.newBuilder(uri("/other"))).body()).isEqualTo("other");
        // The black pattern only stops logging; the request itself is still answered.
        assertThat(send(HttpRequest.newBuilder(uri("/api/black"))).body()).isEqualTo("black");
        send(HttpRequest.newBuilder(uri("/api/ping")));
        // /api/ping was sent last, so once its event has arrived, any event for /other or
        // /api/black would already be in seen.
        events.await(ApiLogEvent.class, e -> "/api/ping".equals(e.getName()));
        assertThat(events.seen).noneMatch(e -> e instanceof ApiLogEvent
                && ("/other".equals(e.getName()) || "/api/black".equals(e.getName())));

        // the served settings change; the worker's next pull (as its polling thread does) takes them
        SETTINGS.set("api:\n  blackUrlPattern: /api/ping\n" + RULES);
        // One pull run right away, so the assertion below does not depend on when the polling
        // thread runs next.
        context.getBean(XlogRemoteSettingWorkerImpl.class).runImmediately(
                "http://localhost:" + SETTINGS_SERVER.getAddress().getPort() + "/xlog.yml");
        assertThat(context.getBean(XlogSettings.class).getApi().getBlackUrlPattern()).isEqualTo("/api/ping");
        send(HttpRequest.newBuilder(uri("/api/ping")));
        send(HttpRequest.newBuilder(uri("/api/black")));
        events.await(ApiLogEvent.class, e -> "/api/black".equals(e.getName()));
        // The earlier /api/ping event was removed from seen when it was awaited, so any /api/ping
        // event found here would come from the request sent after the change.
        assertThat(events.seen).noneMatch(e -> e instanceof ApiLogEvent && "/api/ping".equals(e.getName()));
    }

    @Test
    void settingsRulesDecideSuccessAndSkipBlackRpcCalls() throws Exception {
        // a business code outside the successful codes marks the request failed despite status 200
        send(HttpRequest.newBuilder(uri("/api/code?c=E1")));
        send(HttpRequest.newBuilder(uri("/api/code?c=0")));
        // {"code":"E1"} holds a code outside ['0'], so the request is not successful, while
        // {"code":"0"} is successful.
        assertThat(events.await(ApiLogEvent.class, e -> e.getUrl().endsWith("c=E1")).getSuccessful()).isFalse();
        assertThat(events.await(ApiLogEvent.class, e -> e.getUrl().endsWith("c=0")).getSuccessful()).isTrue();

        // a RestTemplate call on the RPC black pattern (URL and method) yields no event
        assertThat(send(HttpRequest.newBuilder(uri("/api/rest?to=black"))).body()).isEqualTo("rest:black");
        // The outer request's event arrives after its inner call finished, so the check below sees
        // any RPC event the call would have made.
        events.await(ApiLogEvent.class, e -> e.getUrl().endsWith("/api/rest?to=black"));
        assertThat(events.seen).noneMatch(e -> e instanceof RpcLogEvent && ((RpcLogEvent) e).getUrl().endsWith("/api/black"));
    }

    @Test
    void restTemplateCallIsLoggedAndPropagatesTrace() throws Exception {
        // The controller makes a RestTemplate GET to /api/ping on this server and returns
        // "rest:pong".
        assertThat(send(HttpRequest.newBuilder(uri("/api/rest?to=ping"))).body()).isEqualTo("rest:pong");

        ApiLogEvent outer = events.await(ApiLogEvent.class, e -> e.getUrl().endsWith("/api/rest?to=ping"));
        RpcLogEvent rpc = events.await(RpcLogEvent.class, e -> "RestTemplate".equals(e.getUserAgent()));
        // The inner request is logged as an event of its own, apart from the RPC event.
        ApiLogEvent inner = events.await(ApiLogEvent.class, e -> "/api/ping".equals(e.getName()));
        assertThat(rpc.getUrl()).isEqualTo("http://localhost:" + port + "/api/ping");
        assertThat(rpc.getMethod()).isEqualTo("GET");
        // Only the start of the status text is checked.
        assertThat(rpc.getHttpStatus()).startsWith("200");
        assertThat(rpc.getResponseText()).isEqualTo("pong");
        assertThat(rpc.getTraceId()).isEqualTo(outer.getTraceId());
        // RestTemplate passes the outer trace id on, and the callee records it as its parent.
        assertThat(inner.getParentTraceId()).isEqualTo(outer.getTraceId());
    }

    @Test
    void feignCallThroughLoadBalancerClientIsLogged() throws Exception {
        // The controller runs the request through the LoadBalancerFeignClient bean, which wraps an
        // ApacheHttpClient.
        assertThat(send(HttpRequest.newBuilder(uri("/api/feign"))).body()).isEqualTo("feign:pong");

        ApiLogEvent outer = events.await(ApiLogEvent.class, e -> "/api/feign".equals(e.getName()));
        RpcLogEvent rpc = events.await(RpcLogEvent.class, e -> "Feign".equals(e.getUserAgent()));
        // Feign RPC events are named by the path of the called URL.
        assertThat(rpc.getName()).isEqualTo("/api/ping");
        assertThat(rpc.getHttpStatus()).isEqualTo("200");
        assertThat(rpc.getResponseText()).isEqualTo("pong");
        assertThat(rpc.getTraceId()).isEqualTo(outer.getTraceId());

        // the callee gets the caller's trace id; a reply without a body is logged as it came
        String traced = send(HttpRequest.newBuilder(uri("/api/feign?to=trace"))).body();
        // /api/trace echoes the X-Trace-Id header it received, which must equal the trace of the
        // outer to=trace request.
        assertThat(traced).isEqualTo("feign:" + events.await(ApiLogEvent.class, e -> e.getUrl().endsWith("to=trace")).getTraceId());
        // /api/none answers 204 without a body, so the controller returns the status number
        // instead of body text.
        assertThat(send(HttpRequest.newBuilder(uri("/api/feign?to=none"))).body()).isEqualTo("feign:204");
        RpcLogEvent none = events.await(RpcLogEvent.class, e -> e.getUrl().endsWith("/api/none"));
        assertThat(none.getHttpStatus()).isEqualTo("204");
        assertThat(none.getThrowable()).isNull();
        assertThat(none.getSuccessful()).isTrue();
    }

    @Test
    void scheduledAndXlogMethodsAndVersionYieldEvents() throws Exception {
        // Logged at context start, so it may already sit in seen from an earlier test or still be
        // queued in the appender.
        events.await(XlogVersionEvent.class, e -> "Startup".equals(e.getType()) && e.getXlogVersion() != null);
        // Tick first fires 100 ms after start, so its event is ready long before this test needs
        // it.
        DefaultLogEvent job = events.await(DefaultLogEvent.class, e -> "Schedule".equals(e.getType()));
        // Schedule events are named by class name and method.
        assertThat(job.getName()).isEqualTo(Jobs.class.getName() + ".tick");
        assertThat(job.getTraceId()).isNotBlank();

        assertThat(send(HttpRequest.newBuilder(uri("/api/method"))).body()).isEqualTo("done");
        ApiLogEvent outer = events.await(ApiLogEvent.class, e -> "/api/method".equals(e.getName()));
        DefaultLogEvent method = events.await(DefaultLogEvent.class, e -> "XlogMethod".equals(e.getType()));
        assertThat(method.getName()).isEqualTo(Jobs.class.getName() + ".work");
        // The method ran inside the /api/method request, so its event carries that request's trace
        // id.
        assertThat(method.getTraceId()).isEqualTo(outer.getTraceId());
    }

    private URI uri(String path) {
        return URI.create("http://localhost:" + port + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // A new client per call; the body is read as a string.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpServer settingsServer() {
        try {
            // Port 0 lets the OS pick a free port; a backlog of 0 leaves the queue length to the
            // system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/xlog.yml", exchange -> {
                // SETTINGS is read on every request, so a set() takes effect on the next pull.
                byte[] body = SETTINGS.get().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                // The length is known in advance, so the response is sent with a fixed length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            // Wrapped because a static field initializer cannot throw a checked exception.
            throw new IllegalStateException(e);
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({Api.class, Jobs.class})
    static class App {
        @Bean
        RestTemplate restTemplate() {
            // The application's own RestTemplate; the RestTemplate RPC events come from calls on
            // this bean.
            return new RestTemplate();
        }

        @Bean
        LoadBalancerFeignClient loadBalancerFeignClient() {
            // The application's own Feign client; the controller calls execute on it directly
            // instead of through a Feign interface.
            return new LoadBalancerFeignClient(new ApacheHttpClient());
        }
    }

    @RestController
    static class Api {
        @Autowired
        RestTemplate restTemplate;
        @Autowired
        LoadBalancerFeignClient feignClient;
        @Autowired
        Jobs jobs;
        @Autowired
        org.springframework.core.env.Environment environment;

        @ApiOperation("say hello")
        @PostMapping("/api/hello")
        String hello(@RequestBody String body) {
            return "hello " + body;
        }

        @GetMapping({"/api/ping", "/api/black"})
        String ping(jakarta.servlet.http.HttpServletRequest request) {
            // One handler serves both paths, and the body tells which path was hit.
            return request.getRequestURI().endsWith("black") ? "black" : "pong";
        }

        @GetMapping("/other")
        String other() {
            return "other";
        }

        @GetMapping("/api/boom")
        String boom() {
            throw new IllegalStateException("boom");
        }

        @GetMapping("/api/rest")
        String rest(@RequestParam String to) {
            // Calls back into this same server, so the inner call is logged as an API request too.
            return "rest:" + restTemplate.getForObject(base() + "/api/" + to, String.class);
        }

        @GetMapping("/api/code")
        String code(@RequestParam String c) {
            // Returns the code as JSON, which the successfulResponseCodes rule reads.
            return "{\"code\":\"" + c + "\"}";
        }

        @GetMapping("/api/feign")
        String feign(@RequestParam(defaultValue = "ping") String to) throws Exception {
            // built from a template, as Feign builds each request
            Request request = new RequestTemplate().method(Request.HttpMethod.GET).target(base() + "/api/" + to).resolve(Map.of()).request();
            try (Response response = feignClient.execute(request, new Request.Options())) {
                // A 204 reply has no body, so the status number is returned instead.
                return "feign:" + (response.body() == null ? response.status() : new String(response.body().asInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        @GetMapping("/api/trace")
        String trace(@RequestHeader(name = "X-Trace-Id", required = false) String traceId) {
            // String.valueOf turns a missing header into "null".
            return String.valueOf(traceId);
        }

        @GetMapping("/api/none")
        @ResponseStatus(HttpStatus.NO_CONTENT)
        void none() {
        }

        @GetMapping("/api/method")
        String method() {
            // The current trace id is passed in, while the call's own event is checked in the
            // test.
            return jobs.work(LogContext.getTraceId());
        }

        private String base() {
            // local.server.port is set once the embedded server has started, so the calls reach
            // the random port.
            return "http://localhost:" + environment.getProperty("local.server.port");
        }
    }

    static class Jobs {
        /**
         * Runs once 100 ms after start and then each minute, so a run sees at least the first
         * tick.
         */
        @Scheduled(initialDelay = 100, fixedDelay = 60_000)
        public void tick() {
        }

        /**
         * Each call is logged as an XlogMethod event named by class and method.
         */
        @XlogMethod
        public String work(String traceId) {
            return "done";
        }
    }
}
