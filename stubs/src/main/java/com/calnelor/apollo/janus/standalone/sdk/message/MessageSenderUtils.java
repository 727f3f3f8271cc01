// Stand-in for the Janus standalone SDK's sender (not served by any registry). Registered as a bean
// by this module's auto-configuration imports. Each sent message gets a generated id and is
// delivered in process, on the SDK's own consumer thread, to every listener bean whose
// GlobalMessageEventListener or GlobalEventListener annotation names its queue; the headers are
// the given properties and the source is the sending application's name.
package com.calnelor.apollo.janus.standalone.sdk.message;

import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalEventListener;
import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@Slf4j
public class MessageSenderUtils implements ApplicationContextAware {

    private static final ExecutorService CONSUMER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "standalone-consumer");
        thread.setDaemon(true);
        return thread;
    });

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public PubMessageResponse sendMsgWithConfig(String queueName, String message, Map properties) {
        PubMessageResponse response = new PubMessageResponse();
        if (queueName == null || queueName.isBlank()) {
            response.setErrorMessage("queueName is required");
            return response;
        }
        String messageId = UUID.randomUUID().toString().replace("-", "");
        Map headers = properties == null ? new HashMap<>() : new HashMap<>(properties);
        String source = applicationContext.getEnvironment().getProperty("spring.application.name");
        Map<String, Object> listeners = new HashMap<>(applicationContext.getBeansWithAnnotation(GlobalMessageEventListener.class));
        listeners.putAll(applicationContext.getBeansWithAnnotation(GlobalEventListener.class));
        listeners.forEach((beanName, bean) -> {
            GlobalMessageEventListener messageAnnotation = applicationContext.findAnnotationOnBean(beanName, GlobalMessageEventListener.class);
            GlobalEventListener eventAnnotation = applicationContext.findAnnotationOnBean(beanName, GlobalEventListener.class);
            if ((messageAnnotation != null && queueName.equals(messageAnnotation.queueName()))
                    || (eventAnnotation != null && queueName.equals(eventAnnotation.queueName()))) {
                CONSUMER.execute(() -> deliver(bean, messageId, headers, message, source));
            }
        });
        response.setSuccess(true);
        response.setMessageId(messageId);
        return response;
    }

    private void deliver(Object listener, String messageId, Map headers, String message, String source) {
        try {
            if (listener instanceof IGlobalMessageEventListener) {
                ((IGlobalMessageEventListener) listener).onMessage(messageId, headers, message, source);
            } else if (listener instanceof AbsGlobalMessageEventWithResultListener) {
                ((AbsGlobalMessageEventWithResultListener) listener).onMessageWithResult(messageId, headers, message, source);
            }
        } catch (Throwable e) {
            log.warn("standalone message {} not consumed", messageId, e);
        }
    }
}
