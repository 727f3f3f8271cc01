// Stand-in for the message bus consumer SDK's interceptor hook (not served by any registry): the
// SDK calls the interceptor bean around each message handler with the received message and the
// handler; the interceptor returns what the handler returns.
package com.calnelor.phoenix.messagebus.model;

import java.util.concurrent.Callable;

public interface MessageBusConsumerInterceptor {

    Object intercept(ReceivedMessage message, Callable<Object> handler) throws Exception;
}
