package com.calnelor.xlog.springboot.preparing;

import com.calnelor.xlog.apache.httpclient.XlogApacheClientPreparing;
import com.calnelor.xlog.elasticsearch.ElasticsearchPreparing;
import com.calnelor.xlog.janus.JanusPreparing;
import com.calnelor.xlog.messagebus.MessageBusPreparing;
import com.calnelor.xlog.okhttp.XlogOkHttpPreparing;
import com.calnelor.xlog.rocketmq.XlogRocketMqPreparing;
import com.calnelor.xlog.springboot.rabbitmq.XlogRabbitMqPreparing;
import com.calnelor.xlog.sqs.SqsPreparing;
import com.calnelor.xlog.xxljob.XxlJobPreparing;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.ClassUtils;

/**
 * Rewrites the library classes that the integrations hook into (JavassistUtil adds their static
 * _listener) before anything loads them: once the environment of the first application in the
 * JVM is ready (logging is set up then), before any auto-configuration condition can load them. Each library is handled only when both it
 * and its xlog module are on the classpath; the presence is checked through the class files, so
 * nothing is loaded here before its rewrite. With _listener unset the rewritten methods run
 * unchanged; the configurations set each _listener when their properties switch them on.
 * Registered in META-INF/spring.factories.
 */
@Slf4j
public class XlogPreparingApplicationListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

    private static final AtomicBoolean PREPARED = new AtomicBoolean(false);

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        if (!PREPARED.compareAndSet(false, true)) {
            return;
        }
        prepare("org.apache.http.impl.client.CloseableHttpClient",
                "com.calnelor.xlog.apache.httpclient.XlogApacheClientPreparing", () -> XlogApacheClientPreparing.prepare());
        prepare("org.elasticsearch.client.RestClient",
                "com.calnelor.xlog.elasticsearch.ElasticsearchPreparing", () -> ElasticsearchPreparing.prepare());
        prepare("com.calnelor.apollo.client.netty.MCFactory",
                "com.calnelor.xlog.janus.JanusPreparing", () -> JanusPreparing.prepare());
        prepare("com.calnelor.janus.message.sdk.MBClient",
                "com.calnelor.xlog.messagebus.MessageBusPreparing", () -> MessageBusPreparing.prepare());
        prepare("okhttp3.OkHttpClient",
                "com.calnelor.xlog.okhttp.XlogOkHttpPreparing", () -> XlogOkHttpPreparing.prepare());
        prepare("org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl",
                "com.calnelor.xlog.rocketmq.XlogRocketMqPreparing", () -> XlogRocketMqPreparing.prepareProducer());
        prepare("org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer",
                "com.calnelor.xlog.rocketmq.XlogRocketMqPreparing", () -> XlogRocketMqPreparing.prepareConsumer());
        prepare("com.calnelor.xplat.aws.sqs.SqsService",
                "com.calnelor.xlog.sqs.SqsPreparing", () -> SqsPreparing.prepare());
        prepare("com.xxl.job.core.handler.impl.MethodJobHandler",
                "com.calnelor.xlog.xxljob.XxlJobPreparing", () -> XxlJobPreparing.prepare());
        prepare("org.springframework.amqp.rabbit.core.RabbitTemplate",
                null, () -> XlogRabbitMqPreparing.prepareProducer());
        prepare("org.springframework.amqp.rabbit.listener.adapter.MessagingMessageListenerAdapter",
                null, () -> XlogRabbitMqPreparing.prepareConsumer());
    }

    /**
     * The lambda body links the preparing class only when it runs, so a missing optional module
     * is never touched.
     */
    private static void prepare(String targetClassName, String preparingClassName, Runnable preparing) {
        if (!isPresent(targetClassName) || (preparingClassName != null && !isPresent(preparingClassName))) {
            return;
        }
        try {
            preparing.run();
        } catch (Throwable t) {
            log.error(String.format("%s 字节码变更失败...", targetClassName), t);
        }
    }

    private static boolean isPresent(String className) {
        ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
        return classLoader != null && classLoader.getResource(ClassUtils.convertClassNameToResourcePath(className) + ".class") != null;
    }
}
