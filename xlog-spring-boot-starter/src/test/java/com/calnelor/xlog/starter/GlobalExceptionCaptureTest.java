/*
 * Starts a web application on a random port with the xlog API request log, the mock log sender and
 * the common-config GlobalExceptionAdvice as a bean, then checks that an exception the advice
 * turns into a response still reaches the log. The single test calls /fail over real HTTP and
 * checks the 500 response the advice wrote. It then waits through Events for the ApiLogEvent named
 * /fail and checks that the event carries the thrown exception, its message and the status.
 */
package com.calnelor.xlog.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.common.config.exception.GlobalExceptionAdvice;
import com.calnelor.xlog.core.model.impl.ApiLogEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * With the common-config GlobalExceptionAdvice in the application, the exception it turns into a
 * response is still on the request's ApiLogEvent.
 */
@SpringBootTest(classes = GlobalExceptionCaptureTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "xlog.enabled=true", "xlog.log-sender.mock.enabled=true", "xlog.object-sender.oss.enabled=false",
        "xlog.api.enabled=true", "xlog.standalone.consumer.enabled=true"})
class GlobalExceptionCaptureTest {

    // Filled with the port the embedded server picked under RANDOM_PORT; the request URL is built
    // from it.
    @LocalServerPort
    int port;
    @Autowired
    ApplicationContext context;

    @Test
    void handledExceptionIsOnTheEvent() throws Exception {
        // The JDK HttpClient sends the request over the socket, so it passes through the servlet
        // stack and the xlog API logging just as an outside caller's request would.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/fail")).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(response.statusCode()).isEqualTo(500);
        // The exception's class name in the body shows that the advice, not a default handler,
        // rendered the error.
        assertThat(response.body()).contains("UnsupportedOperationException");
        // Matches on the event name, which is the request path; await throws an AssertionError
        // listing every event seen if none arrives in time.
        ApiLogEvent event = new Events(context).await(ApiLogEvent.class, e -> "/fail".equals(e.getName()));
        assertThat(event.getThrowable()).isInstanceOf(UnsupportedOperationException.class).hasMessage("not here");
        // The status is kept on the event as text, so it is compared to the string "500".
        assertThat(event.getHttpStatus()).isEqualTo("500");
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Api.class)
    static class App {
        @Bean("GlobalExceptionAdvice")
        GlobalExceptionAdvice globalExceptionAdvice() {
            // Registered by hand under an explicit bean name, because App only imports Api and
            // otherwise relies on auto-configuration.
            return new GlobalExceptionAdvice();
        }
    }

    @RestController
    static class Api {
        @GetMapping("/fail")
        String fail() {
            // The message "not here" is what the test expects on the logged throwable.
            throw new UnsupportedOperationException("not here");
        }
    }
}
