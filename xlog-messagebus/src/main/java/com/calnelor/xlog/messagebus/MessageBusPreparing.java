/*
 * Rewrites the bytecode of the message bus client's pub method to attach a method event listener
 * that builds producer log events, logging the outcome instead of failing.
 */
package com.calnelor.xlog.messagebus;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.MessageBusProducerLogEvent;
import com.calnelor.xlog.core.utils.JavassistUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MessageBusPreparing {


    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private MessageBusPreparing() {
        throw new IllegalStateException("Utility class");
    }

    public static void prepare() {
        String mbClientClassName = "com.calnelor.janus.message.sdk.MBClient";
        String mbClientMethodName = "pub";
        try {
            boolean result = JavassistUtil.installEventListener(mbClientClassName,
                    null,
                    mbClientMethodName,
                    MethodEventListener.class,
                    MessageBusProducerLogEvent.class);
            // A false result is not logged at all.
            if (result) {
                log.info(String.format("%s.%s 已完成字节码变更处理并载入到ClassLoader中...", mbClientClassName, mbClientMethodName));
            }
        } catch (Throwable e) {
            // Catching Throwable means any error, not only exceptions, is logged and swallowed, so
            // prepare never throws to its caller.
            log.error(String.format("%s.%s 字节码变更失败...", mbClientClassName, mbClientMethodName), e);
        }
    }
}
