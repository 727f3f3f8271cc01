/*
 * Asks JavassistUtil to attach MethodEventListener, together with XxlJobLogEvent, to the execute
 * method of XXL-JOB's MethodJobHandler class, and logs the outcome instead of throwing.
 */
package com.calnelor.xlog.xxljob;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.XxlJobLogEvent;
import com.calnelor.xlog.core.utils.JavassistUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XxlJobPreparing {

    private static final Logger log = LoggerFactory.getLogger(XxlJobPreparing.class);

    private XxlJobPreparing() {
        throw new IllegalStateException("Utility class");
    }

    public static void prepare() {
        String clazzName = "com.xxl.job.core.handler.impl.MethodJobHandler";
        String methodName = "execute";

        try {
            // A false result is neither logged nor raised; only true produces the info message.
            boolean result = JavassistUtil.installEventListener(clazzName, methodName,
                    MethodEventListener.class, XxlJobLogEvent.class);
            if (result) {
                log.info(String.format("%s 已完成字节码变更处理并载入到ClassLoader中...", clazzName));
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed here, so prepare() never throws to its
            // caller.
            log.error(String.format("%s 字节码变更失败...", clazzName), e);
        }
    }

}
