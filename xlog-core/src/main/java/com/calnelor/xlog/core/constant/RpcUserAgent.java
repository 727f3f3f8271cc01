package com.calnelor.xlog.core.constant;

/**
 * The client library that made an outgoing HTTP call.
 */
public enum RpcUserAgent {
    APACHE_CLIENT("ApacheClient"),
    FEIGN("Feign"),
    OKHTTP3("OkHttp3"),
    OKHTTP4("OkHttp4"),
    REST_TEMPLATE("RestTemplate");

    private final String name;

    RpcUserAgent(String name) {
        this.name = name;
    }

    public String toName() {
        return name;
    }
}
