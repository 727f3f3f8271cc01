// Stand-in for Spring Cloud OpenFeign's Ribbon-era LoadBalancerFeignClient (that generation cannot
// load on Spring Boot 3): the Feign client that XlogFeignAdvice cuts into. It has no load balancer
// and executes each request through the given feign-core client (e.g. Client.Default).
package org.springframework.cloud.openfeign.ribbon;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;

public class LoadBalancerFeignClient implements Client {

    private final Client delegate;

    public LoadBalancerFeignClient(Client delegate) {
        this.delegate = delegate;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        return delegate.execute(request, options);
    }
}
