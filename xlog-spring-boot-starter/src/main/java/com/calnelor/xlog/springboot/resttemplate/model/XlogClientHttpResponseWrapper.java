package com.calnelor.xlog.springboot.resttemplate.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.ClientHttpResponse;

/**
 * The original response with its body already read into bytes; every getBody() starts over, so
 * the log and the caller can both read it.
 */
public class XlogClientHttpResponseWrapper implements ClientHttpResponse {

    private final ClientHttpResponse original;

    private final byte[] body;

    public XlogClientHttpResponseWrapper(ClientHttpResponse original, byte[] body) {
        this.original = original;
        this.body = body;
    }

    @Override
    public HttpStatusCode getStatusCode() throws IOException {
        return original.getStatusCode();
    }

    @Override
    public String getStatusText() throws IOException {
        return original.getStatusText();
    }

    @Override
    public HttpHeaders getHeaders() {
        return original.getHeaders();
    }

    @Override
    public InputStream getBody() {
        return new ByteArrayInputStream(body);
    }

    @Override
    public void close() {
        original.close();
    }
}
