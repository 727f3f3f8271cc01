/*
 * When the context is set, writes the XlogRabbitMqProducerListener bean through reflection into
 * the "listener" field of the RabbitTemplate bean, so that template holds the producer listener.
 */
package com.calnelor.xlog.springboot.autoconfiguration.rabbitmq;

import com.calnelor.xlog.springboot.rabbitmq.model.XlogRabbitMqProducerListener;

import java.lang.reflect.Field;

import lombok.SneakyThrows;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@ConditionalOnClass(RabbitTemplate.class)
public class XlogRabbitMqProducerApplicationContextAware implements ApplicationContextAware {
    @Override
    @SneakyThrows
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Inject the producer listener into the RabbitTemplate bean's "listener" field
        Field field = RabbitTemplate.class.getDeclaredField("listener");
        field.setAccessible(true);
        // Unlike the consumer side, the target is the template bean itself, so only the single
        // RabbitTemplate returned by getBean changes; getBean throws if there is none or more than
        // one.
        field.set(applicationContext.getBean(RabbitTemplate.class), applicationContext.getBean(XlogRabbitMqProducerListener.class));
    }
}
