/*
 * Builds an xlog listener for the consumer side of Spring AMQP and stores it in the _listener
 * field of MessagingMessageListenerAdapter by reflection. Spring processes the configuration after
 * XlogAutoConfiguration and loads it only when that adapter class is on the classpath and both
 * xlog.enabled and xlog.rabbit-mq.consumer.enabled equal "true"; a missing property counts as off.
 * The factory method takes the injected LogSender, the store name from XlogProperties and the
 * rabbit-mq settings, which are null when XlogSettings or its rabbit-mq part is absent. It writes
 * the listener into the field, logs the consumer properties and returns the same instance as a
 * bean.
 */
package com.calnelor.xlog.springboot.autoconfiguration.rabbitmq;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogRabbitMqSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.rabbitmq.model.XlogRabbitMqConsumerListenerImpl;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.listener.adapter.MessagingMessageListenerAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * rabbitmq->消费端xlog配置类
 **/
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnClass(MessagingMessageListenerAdapter.class)
@ConditionalOnProperty(
        prefix = "xlog", value = {
        "enabled", "rabbit-mq.consumer.enabled"
},
        havingValue = "true"
)
@Slf4j
public class XlogRabbitMqConsumerConfiguration {

    //================================================成员变量=================================================

    // xlog配置参数
    private final XlogProperties xlogProperties;

    //==================================================构造器================================================

    @Autowired
    public XlogRabbitMqConsumerConfiguration(XlogProperties xlogProperties) {
        // Kept so the factory method can read the store name and the consumer properties it logs.
        this.xlogProperties = xlogProperties;
    }

    //==============================================实例创建方法===============================================

    /**
     * xlog.rabbit-mq.consumer事件监听器
     *
     * @param logSender   日志上报实现器
     * @param xlogSettings xlog系统配置参数
     * @return com.calnelor.xlog.core.model.MethodEventListener
     */
    @SneakyThrows
    @Bean("xlogRabbitMqConsumerListener")
    @ConditionalOnMissingBean(name = "xlogRabbitMqConsumerListener")
    public MethodEventListener xlogRabbitMqConsumerListener(LogSender logSender, @Autowired(required = false) XlogSettings xlogSettings) {
        // xlog.rabbit-mq参数
        XlogRabbitMqSettings xlogRabbitMqSettings = Optional.ofNullable(xlogSettings).map(XlogSettings::getRabbitMq).orElse(null);

        // 创建事件监听器
        MethodEventListener methodEventListener = new XlogRabbitMqConsumerListenerImpl(logSender, xlogProperties.getStoreName(), xlogRabbitMqSettings);
        // 替换MessagingMessageListenerAdapter中的_listener变量值
        Field listenerField = MessagingMessageListenerAdapter.class.getDeclaredField("_listener");
        // getDeclaredField finds _listener only if the adapter class declares it itself, else
        // NoSuchFieldException is rethrown unchecked by @SneakyThrows and startup fails; Field.set
        // ignores its first argument for a static field, so the class object passed here sets one
        // listener shared by every adapter.
        listenerField.set(MessagingMessageListenerAdapter.class, methodEventListener);

        // 打印
        log.info(String.format("xlog.rabbit-mq.consumer已启动... 参数: %s", JSON.toJSONString(xlogProperties.getRabbitMq().getConsumer())));
        // Logging after the field write means the line appears only once the hook is in place; the
        // bean returned is the stored listener itself.
        return methodEventListener;
    }
}
