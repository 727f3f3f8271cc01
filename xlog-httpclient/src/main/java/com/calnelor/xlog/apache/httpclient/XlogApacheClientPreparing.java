/*
 * Installs an RPC logging hook on the Apache client's CloseableHttpClient by passing three public
 * execute overloads to JavassistUtil.installEventListener, with MethodEventListener as the
 * listener type and RpcLogEvent as the event type. prepare is a one-shot static step, and its
 * outcome is only logged. A true result logs success, and any Throwable is caught and logged as an
 * error, so a failed install never reaches the caller.
 */
package com.calnelor.xlog.apache.httpclient;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.MethodSignature;
import com.calnelor.xlog.core.model.impl.RpcLogEvent;
import com.calnelor.xlog.core.utils.JavassistUtil;

import java.lang.reflect.Modifier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class XlogApacheClientPreparing {

    public static void prepare() {
        String clientClassName = "org.apache.http.impl.client.CloseableHttpClient";
        // This name appears only in the two log messages below.
        String clientMethodName = "execute";
        // The overloads differ only in parameters: (HttpHost, HttpRequest, HttpContext),
        // (HttpUriRequest, HttpContext) and (HttpHost, HttpRequest). The listener's argument
        // checks expect exactly these two leading shapes.
        MethodSignature[] methodSignatures = {
                new MethodSignature("execute",
                        Modifier.PUBLIC,
                        new String[]{
                                "org.apache.http.HttpHost",
                                "org.apache.http.HttpRequest",
                                "org.apache.http.protocol.HttpContext"
                        }),
                new MethodSignature(
                        "execute",
                        Modifier.PUBLIC,
                        new String[]{
                                "org.apache.http.client.methods.HttpUriRequest",
                                "org.apache.http.protocol.HttpContext"
                        }),
                new MethodSignature(
                        "execute",
                        Modifier.PUBLIC,
                        new String[]{
                                "org.apache.http.HttpHost",
                                "org.apache.http.HttpRequest"
                        }
                )
        };

        // Catching Throwable covers Errors as well as Exceptions, so nothing from the install
        // escapes prepare.
        try {
            boolean result = JavassistUtil.installEventListener(
                    clientClassName,
                    null,
                    methodSignatures,
                    MethodEventListener.class,
                    RpcLogEvent.class
            );
            if (result) {
                log.info(String.format("%s.%s 已完成字节码变更处理并载入到ClassLoader中...",
                        clientClassName,
                        clientMethodName));
            }
        } catch (Throwable e) {
            log.error(String.format("%s.%s 字节码变更失败...",
                    clientClassName,
                    clientMethodName), e);
        }
    }


}
