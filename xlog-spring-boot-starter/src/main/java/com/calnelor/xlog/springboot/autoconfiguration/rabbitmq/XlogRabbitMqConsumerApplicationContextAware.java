/*
 * When the context is set, writes the XlogRabbitMqConsumerListener bean through reflection into
 * the "listener" field declared on MessagingMessageListenerAdapter, so adapter code reading that
 * field reaches the consumer listener. It depends only on the adapter class being present, with no
 * property switch.
 */
package com.calnelor.xlog.springboot.autoconfiguration.rabbitmq;

import com.calnelor.xlog.springboot.rabbitmq.model.XlogRabbitMqConsumerListener;

import java.lang.reflect.Field;

import lombok.SneakyThrows;
import org.springframework.amqp.rabbit.listener.adapter.MessagingMessageListenerAdapter;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@ConditionalOnClass(MessagingMessageListenerAdapter.class)
public class XlogRabbitMqConsumerApplicationContextAware implements ApplicationContextAware {
    @Override
    @SneakyThrows
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Inject the consumer listener into the adapter's "listener" field
        Field field = MessagingMessageListenerAdapter.class.getDeclaredField("listener");
        field.setAccessible(true);
        // The Class object is passed as the target, which Field.set accepts only for a static
        // field; that one value then serves every adapter instance.
        field.set(MessagingMessageListenerAdapter.class, applicationContext.getBean(XlogRabbitMqConsumerListener.class));
    }
}
