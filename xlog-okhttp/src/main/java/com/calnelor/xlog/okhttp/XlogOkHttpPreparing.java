/*
 * Rewrites the `execute` method of two OkHttp call classes at startup so that each call reports to
 * a `MethodEventListener` with an `RpcLogEvent`. `prepare` tries both known class names, and each
 * is paired with a class from the same OkHttp package. `prepareForOkHttp` logs success only when
 * the installer returns true. It catches any `Throwable`, so a failure for the first name still
 * lets the second be tried.
 */
package com.calnelor.xlog.okhttp;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.core.utils.JavassistUtil;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Address;
import okhttp3.internal.connection.RouteException;

/**
 * 实现针对okhttp的输出增强
 * 1、如果okHttp中涉及到的类没有在ClassLoader加载之前，方法增强没有办法生效
 */
@Slf4j
public class XlogOkHttpPreparing {
    public static void prepare() {
        //okhttp
        prepareForOkHttp("okhttp3.RealCall", Address.class);

        //okhttp3.internal.connection.RealCall 也需要增强
        prepareForOkHttp("okhttp3.internal.connection.RealCall", RouteException.class);
    }

    /**
     * 按条件重写字节码，实现针对okhttp的日志记录功能
     */
    public static void prepareForOkHttp(String className, Class<?> neighborClass) {
        final String methodName = "execute";
        try {
            boolean result = JavassistUtil.installEventListener(className, neighborClass,
                    methodName, MethodEventListener.class, RpcLogEvent.class);
            if (result) {
                log.info(String.format("%s.%s 已完成字节码变更处理并载入到ClassLoader中...", className, methodName));
            }
        } catch (Throwable e){
            log.error(String.format("%s.%s 字节码变更失败...", className, methodName), e);
        }
    }
}
