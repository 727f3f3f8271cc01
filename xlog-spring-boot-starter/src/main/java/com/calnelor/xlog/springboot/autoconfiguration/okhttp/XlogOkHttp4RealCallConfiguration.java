/*
 * Builds an xlog method-event listener for okhttp3.internal.connection.RealCall, tags it with the
 * OKHTTP4 user agent, and stores it in that class's _listener field by reflection. Spring
 * processes the configuration after XlogAutoConfiguration and loads it only when that class can be
 * found by name and both xlog.enabled and xlog.rpc.ok-http.enabled equal "true"; a missing
 * property counts as off. The factory method combines the injected LogSender, the store name and
 * the rpc settings, or null when there are no settings or no rpc part, then writes the field, logs
 * the ok-http properties and returns the listener as a bean.
 */
package com.calnelor.xlog.springboot.autoconfiguration.okhttp;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.constant.RpcUserAgent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.okhttp.model.impl.XlogOkHttpRealCallListener;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * okhttp4 -> RealCall
 **/
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnClass(name = "okhttp3.internal.connection.RealCall")
@ConditionalOnProperty(
        prefix = "xlog", value = {"enabled", "rpc.ok-http.enabled"},
        havingValue = "true"
)
@Slf4j
public class XlogOkHttp4RealCallConfiguration {

    //================================================成员变量=================================================

    // xlog配置参数
    private final XlogProperties xlogProperties;

    //==================================================构造器================================================

    public XlogOkHttp4RealCallConfiguration(XlogProperties xlogProperties) {
        // Kept for the factory method, which reads the store name and the ok-http properties it
        // logs from here.
        this.xlogProperties = xlogProperties;
    }

    //==============================================实例创建方法===============================================

    /**
     * xlog.okhttp(4)事件监听器(Realcall)
     *
     * @param logSender   日志上报实现器
     * @param xlogSettings xlog系统配置参数
     * @return com.calnelor.xlog.core.model.MethodEventListener
     */
    @SneakyThrows
    @Bean("xlogOkHttp4RealCallListener")
    @ConditionalOnMissingBean(name = "xlogOkHttp4RealCallListener")
    public MethodEventListener xlogOkHttp4RealCallListener(LogSender logSender, @Autowired(required = false) XlogSettings xlogSettings) {
        // xlog.okhttp(4)参数
        XlogRpcSettings xlogRpcSettings = Optional.ofNullable(xlogSettings).map(XlogSettings::getRpc).orElse(null);

        // 创建事件监听器
        MethodEventListener methodEventListener = new XlogOkHttpRealCallListener(logSender, xlogProperties.getStoreName(), xlogRpcSettings, RpcUserAgent.OKHTTP4);
        // 替换OkHttp4 RealCall中的_listener变量值
        final Class<?> realCallClazz = Class.forName("okhttp3.internal.connection.RealCall");
        // Looks only at fields RealCall declares itself; a missing _listener raises
        // NoSuchFieldException, which @SneakyThrows rethrows unchecked, failing bean creation and
        // so context startup.
        final Field listenerField = realCallClazz.getDeclaredField("_listener");
        // For a static field Field.set ignores its first argument, so handing it the class object
        // sets one listener shared by the whole class.
        listenerField.set(realCallClazz, methodEventListener);

        // 打印
        log.info(String.format("xlog.okhttp(4)... 参数: %s", JSON.toJSONString(xlogProperties.getRpc().getOkHttp())));
        // The log line runs only after the field write, so seeing it shows the hook was installed;
        // the bean returned is that same stored listener.
        return methodEventListener;
    }

}
