/*
 * Installs bytecode hooks into RocketMQ classes so that method-event listeners can record consumed
 * and produced messages. prepareConsumer hands JavassistUtil the Spring listener container
 * together with its nested concurrent listener's public consumeMessage. Once that reports success,
 * it recompiles the container's handleMessage so that an exception thrown there is stored in
 * ExceptionContext before being rethrown. prepareProducer hooks the producer implementation's
 * private sendKernelImpl the same way. Each method logs the outcome and swallows any Throwable, so
 * a failed hook leaves the application running without that logging.
 */
package com.calnelor.xlog.rocketmq;

import com.calnelor.xlog.core.model.ClassMethodSignature;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.MethodSignature;
import com.calnelor.xlog.core.model.impl.RocketMqConsumerLogEvent;
import com.calnelor.xlog.core.model.impl.RocketMqProducerLogEvent;
import com.calnelor.xlog.core.utils.JavassistUtil;

import java.lang.reflect.Modifier;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import lombok.extern.slf4j.Slf4j;

import org.apache.rocketmq.client.impl.producer.TopicPublishInfo;
import org.apache.rocketmq.spring.support.ExceptionContext;

/**
 * Desc: rocket预备工作
 */
@Slf4j
public class XlogRocketMqPreparing {

    public static void prepareConsumer() {

        String externalClassName = "org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer";
        String internalClassName = "org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer$DefaultMessageListenerConcurrently";
        String consumerMethod = "consumeMessage";
        // Only consumeMessage on the nested listener class is targeted; the outer container name
        // is passed separately as the first argument to installEventListener.
        MethodSignature[] consumerMethodSignatures = new MethodSignature[]{new MethodSignature(consumerMethod, Modifier.PUBLIC, null)};
        ClassMethodSignature[] classMethodSignatures = new ClassMethodSignature[]{
                new ClassMethodSignature(internalClassName, consumerMethodSignatures)
        };

        try {
            // The recompile below runs only when this returns true, so a false result leaves
            // handleMessage unpatched and logs nothing.
            boolean completed = JavassistUtil.installEventListener(externalClassName, ExceptionContext.class, classMethodSignatures, MethodEventListener.class, RocketMqConsumerLogEvent.class);
            if (completed) {
                // the container catches what the message handler throws: keep it for the failed consume's event
                ClassPool pool = new ClassPool(true);
                // A fresh pool searches the loader that loaded ExceptionContext, so the container
                // and the classes its code references are found there.
                pool.insertClassPath(new LoaderClassPath(ExceptionContext.class.getClassLoader()));
                CtClass container = pool.get(externalClassName);
                // addCatch wraps the whole handleMessage body, and $e is the caught Exception.
                // Rethrowing it leaves the container's own failure handling unchanged.
                container.getDeclaredMethod("handleMessage").addCatch(
                        String.format("{ %s.setException($e); throw $e; }", ExceptionContext.class.getName()), pool.get(Exception.class.getName()));
                // Defines the modified class in the loader of ExceptionContext. This has to happen
                // before that loader loads the container normally, because a loaded class cannot
                // be replaced; if it already was, the error lands in the catch below.
                container.toClass(ExceptionContext.class);
                log.info(String.format("%s.%s 已完成字节码变更处理并载入到ClassLoader中...", externalClassName, consumerMethod));
            }
        } catch (Throwable ex) {
            // Any failure from either step is only logged, so startup continues without the
            // consumer hook.
            log.error(String.format("%s.%s 字节码变更失败...", externalClassName, consumerMethod), ex);
        }
    }


    public static void prepareProducer() {

        String externalClassName = "org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl";
        String producerMethod = "sendKernelImpl";
        MethodSignature[] producerMethodSignatures = new MethodSignature[]{new MethodSignature(producerMethod, Modifier.PRIVATE, null)};

        try {
            boolean completed = JavassistUtil.installEventListener(externalClassName, TopicPublishInfo.class, producerMethodSignatures, MethodEventListener.class, RocketMqProducerLogEvent.class);
            if (completed) {
                log.info(String.format("%s.%s 已完成字节码变更处理并载入到ClassLoader中...", externalClassName, producerMethod));
            }
        } catch (Throwable ex) {
            log.error(String.format("%s.%s 字节码变更失败...", externalClassName, producerMethod), ex);
        }
    }
}
