/*
 * Rewrites the bytecode of one client class's sendMessage method to attach a method event listener
 * paired with the Janus producer log event, logging the outcome and swallowing any failure.
 */
package com.calnelor.xlog.janus;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.JanusProducerLogEvent;
import com.calnelor.xlog.core.utils.JavassistUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JanusPreparing {

    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private JanusPreparing() {
        throw new IllegalStateException("Utility class");
    }

    public static void prepare() {

        final String mcClientClassName = "com.calnelor.apollo.client.netty.MCFactory";
        final String mcClientMethodName = "sendMessage";

        try {
            boolean result = JavassistUtil.installEventListener(mcClientClassName, null, mcClientMethodName,
                    MethodEventListener.class, JanusProducerLogEvent.class);
            // A false result is left without a log line.
            if (result) {
                log.info(String.format("%s.%s 已完成字节码变更处理并载入到ClassLoader中...", mcClientClassName, mcClientMethodName));
            }
        } catch (Throwable e) {
            // Catching Throwable keeps any failure, including linkage errors, from reaching the
            // caller.
            log.error(String.format("%s.%s 字节码变更失败...", mcClientClassName, mcClientMethodName), e);
        }
    }


}
