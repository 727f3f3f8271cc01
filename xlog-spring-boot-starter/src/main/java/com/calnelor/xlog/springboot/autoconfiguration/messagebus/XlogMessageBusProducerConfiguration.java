/*
 * Auto-configures a message-bus producer listener when MBClient is on the classpath and both xlog
 * properties are "true", running after XlogAutoConfiguration. The listener wraps the LogSender
 * bean and the configured store name, and is then written into MBClient's static "_listener" field
 * by reflection so the client reports to it.
 */
package com.calnelor.xlog.springboot.autoconfiguration.messagebus;

import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.messagebus.model.impl.MessageBusProducerListenerImpl;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import java.lang.reflect.Field;

import lombok.SneakyThrows;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when xlog.enabled and xlog.message-bus.producer.enabled are both "true".
 */
@Configuration
@ConditionalOnClass(MBClient.class)
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnProperty(prefix = "xlog", name = {"enabled", "message-bus.producer.enabled"}, havingValue = "true")
public class XlogMessageBusProducerConfiguration {

    private final XlogProperties xlogProperties;

    public XlogMessageBusProducerConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
    }

    // A user-defined bean with this name suppresses this method entirely, so MBClient's static
    // field is then not set here.
    @Bean("messageBusProducerListener")
    @ConditionalOnMissingBean(name = "messageBusProducerListener")
    @SneakyThrows
    public MethodEventListener xlogMessageBusProducerListener(LogSender logSender) {
        MethodEventListener listener = new MessageBusProducerListenerImpl(logSender, xlogProperties.getStoreName());
        // Static hook on MBClient, set once when the bean is created; this listener takes no
        // settings object.
        Field listenerField = MBClient.class.getDeclaredField("_listener");
        // For a static field the target argument is ignored; any earlier value is replaced.
        // Reflection failures are rethrown unchecked via @SneakyThrows, failing bean creation.
        listenerField.set(MBClient.class, listener);
        return  listener;
    }
}
