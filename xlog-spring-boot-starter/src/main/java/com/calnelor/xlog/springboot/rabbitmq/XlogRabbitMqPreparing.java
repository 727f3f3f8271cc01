/*
 * Provides two static hooks that ask JavassistUtil.installEventListener to attach
 * MethodEventListener handling to Spring AMQP classes. RabbitTemplate.doSend covers sent messages
 * and is paired with RabbitMqProducerLogEvent. MessagingMessageListenerAdapter.onMessage covers
 * consumed messages and is paired with RabbitMqConsumerLogEvent. Both methods attempt the install,
 * log when it reports true, and log any exception instead of throwing it, so startup continues.
 */
package com.calnelor.xlog.springboot.rabbitmq;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.RabbitMqConsumerLogEvent;
import com.calnelor.xlog.core.model.impl.RabbitMqProducerLogEvent;
import com.calnelor.xlog.core.utils.JavassistUtil;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.core.BrokerEvent;
import org.springframework.amqp.rabbit.listener.adapter.InvocationResult;

@Slf4j
public class XlogRabbitMqPreparing {

    public static void prepareProducer() {
        String rabbitmqTemplateClassName = "org.springframework.amqp.rabbit.core.RabbitTemplate";
        String rabbitmqTemplateMethodName = "doSend";
        try {
            // b1、发送消息【RabbitTemplate.doSend(...)】
            boolean result = JavassistUtil.installEventListener(
                    "org.springframework.amqp.rabbit.core.RabbitTemplate",
                    BrokerEvent.class,
                    "doSend",
                    MethodEventListener.class,
                    RabbitMqProducerLogEvent.class
            );

            // A false result writes no log line, so an install that did not happen stays silent.
            if (result) {
                log.info(String.format(
                        "%s 已完成字节码变更处理并载入到ClassLoader中...",
                        rabbitmqTemplateClassName));
            }
        } catch (Exception e) {
            // Catches Exception only; an Error, such as a missing AMQP class behind a class
            // literal, still reaches the caller.
            log.error(String.format(
                    "%s 字节码变更失败...",
                    rabbitmqTemplateClassName),
                    e);
        }


    }

    /**
     * Same steps as prepareProducer but for the consumer side; the two hooks are independent, so
     * either can succeed without the other.
     */
    public static void prepareConsumer() {
        String rabbitmqListenerAdapterClassName = "org.springframework.amqp.rabbit.listener.adapter.MessagingMessageListenerAdapter";
        String rabbitmqListenerAdapterMethodName = "onMessage";

        try {
            // b2、消费消息【MessagingMessageListenerAdapter.onMessage(...)】
            boolean result = JavassistUtil.installEventListener(
                    "org.springframework.amqp.rabbit.listener.adapter.MessagingMessageListenerAdapter",
                    InvocationResult.class,
                    "onMessage",
                    MethodEventListener.class,
                    RabbitMqConsumerLogEvent.class
            );

            if (result) {
                log.info(String.format(
                        "%s 已完成字节码变更处理并载入到ClassLoader中...",
                        rabbitmqListenerAdapterClassName));
            }
        } catch (Exception e) {
            log.error(String.format(
                    "%s 字节码变更失败...",
                    rabbitmqListenerAdapterClassName),
                    e);
        }
    }

}
