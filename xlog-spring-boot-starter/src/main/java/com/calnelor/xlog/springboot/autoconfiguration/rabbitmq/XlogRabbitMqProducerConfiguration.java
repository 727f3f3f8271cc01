/*
 * Builds an xlog listener for the producer side of Spring AMQP and stores it in the _listener
 * field of RabbitTemplate by reflection. Spring processes the configuration after
 * XlogAutoConfiguration and loads it only when RabbitTemplate is on the classpath and both
 * xlog.enabled and xlog.rabbit-mq.producer.enabled equal "true"; a missing property counts as off.
 * The factory method combines the injected LogSender, the store name and the rabbit-mq settings,
 * or null when XlogSettings or its rabbit-mq part is absent, then writes the field, logs the
 * producer properties and returns the listener as a bean.
 */
package com.calnelor.xlog.springboot.autoconfiguration.rabbitmq;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogRabbitMqSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.rabbitmq.model.XlogRabbitMqProducerListenerImpl;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * rabbitmq生产端xlog配置类
 **/
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnClass(RabbitTemplate.class)
@ConditionalOnProperty(
        prefix = "xlog", value = {
        "enabled", "rabbit-mq.producer.enabled"
},
        havingValue = "true"
)
@Slf4j
public class XlogRabbitMqProducerConfiguration {

    //================================================成员变量=================================================

    // xlog配置参数
    private final XlogProperties xlogProperties;

    //==================================================构造器================================================

    @Autowired
    public XlogRabbitMqProducerConfiguration(XlogProperties xlogProperties) {
        // Kept so the factory method can read the store name and the producer properties it logs.
        this.xlogProperties = xlogProperties;
    }

    //==============================================实例创建方法===============================================

    /**
     * xlog.rabbit-mq.producer事件监听器
     *
     * @param logSender   日志上报实现器
     * @param xlogSettings xlog系统配置参数
     * @return com.calnelor.xlog.core.model.MethodEventListener
     */
    @SneakyThrows
    @Bean("xlogRabbitMqProducerListener")
    @ConditionalOnMissingBean(name = "xlogRabbitMqProducerListener")
    public MethodEventListener xlogRabbitMqProducerListener(LogSender logSender, @Autowired(required = false) XlogSettings xlogSettings) {
        // xlog.rabbit-mq参数
        XlogRabbitMqSettings xlogRabbitMqSettings = Optional.ofNullable(xlogSettings).map(XlogSettings::getRabbitMq).orElse(null);

        // 创建事件监听器
        MethodEventListener methodEventListener = new XlogRabbitMqProducerListenerImpl(logSender, xlogProperties.getStoreName(), xlogRabbitMqSettings);
        // 替换RabbitTemplate中的_listener变量值
        Field listenerField = RabbitTemplate.class.getDeclaredField("_listener");
        // The field must be declared on RabbitTemplate itself or getDeclaredField throws, and
        // @SneakyThrows turns that into an unchecked failure of startup; since Field.set ignores
        // its first argument for a static field, the class object sets one listener for all
        // templates.
        listenerField.set(RabbitTemplate.class, methodEventListener);

        // 打印
        log.info(String.format("xlog.rabbit-mq.producer已启动... 参数: %s", JSON.toJSONString(xlogProperties.getRabbitMq().getProducer())));
        // The log line follows the field write, so it shows the hook is in place, and the bean
        // returned is the very listener stored in the field.
        return methodEventListener;
    }
}
