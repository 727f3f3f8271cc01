/*
 * Builds an xlog method-event listener for the okhttp3.RealCall class and stores it in that
 * class's _listener field by reflection, tagged with the OKHTTP3 user agent. Spring processes the
 * configuration after XlogAutoConfiguration and loads it only when okhttp3.RealCall is on the
 * classpath and both xlog.enabled and xlog.rpc.ok-http.enabled equal "true"; a missing property
 * counts as off. The factory method feeds the injected LogSender, the store name and the optional
 * rpc settings into the listener, writes it into the field, logs the ok-http properties and
 * returns the same instance as a bean.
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
 * okhttp3 -> RealCall
 **/
@Configuration
@AutoConfigureAfter(XlogAutoConfiguration.class)
@ConditionalOnClass(name = "okhttp3.RealCall")
@ConditionalOnProperty(
        prefix = "xlog", value = {"enabled", "rpc.ok-http.enabled"},
        havingValue = "true"
)
@Slf4j
public class XlogOkHttp3RealCallConfiguration {

    //================================================成员变量=================================================

    // xlog配置参数
    private final XlogProperties xlogProperties;

    //==================================================构造器================================================

    public XlogOkHttp3RealCallConfiguration(XlogProperties xlogProperties) {
        // Kept for the factory method, which takes the store name and the ok-http properties it
        // logs from here.
        this.xlogProperties = xlogProperties;
    }

    //==============================================实例创建方法===============================================

    /**
     * xlog.okhttp(3)事件监听器(RealCall)
     *
     * @param logSender   日志上报实现器
     * @param xlogSettings xlog系统配置参数
     * @return com.calnelor.xlog.core.model.MethodEventListener
     */
    @SneakyThrows
    @Bean("xlogOkHttp3RealCallListener")
    @ConditionalOnMissingBean(name = "xlogOkHttp3RealCallListener")
    public MethodEventListener xlogOkHttp3RealCallListener(LogSender logSender, @Autowired(required = false) XlogSettings xlogSettings) {
        // xlog.okhttp(3)参数
        XlogRpcSettings xlogRpcSettings = Optional.ofNullable(xlogSettings).map(XlogSettings::getRpc).orElse(null);

        // 创建事件监听器
        MethodEventListener methodEventListener = new XlogOkHttpRealCallListener(logSender, xlogProperties.getStoreName(), xlogRpcSettings, RpcUserAgent.OKHTTP3);
        // 替换OkHttp3 RealCall中的_listener变量值
        final Class<?> realCallClazz = Class.forName("okhttp3.RealCall");
        // getDeclaredField finds a field of any visibility, but only one declared on RealCall
        // itself, not inherited; if it is absent, NoSuchFieldException is rethrown unchecked by
        // @SneakyThrows, so bean creation and context startup fail.
        final Field listenerField = realCallClazz.getDeclaredField("_listener");
        // Turns off the language access check so the write below can go through even when the
        // field is not public.
        listenerField.setAccessible(true);
        // Field.set ignores its first argument when the field is static, so passing the class
        // object sets one listener for the whole class rather than for one call object.
        listenerField.set(realCallClazz, methodEventListener);

        // 打印
        log.info(String.format("xlog.okhttp(3)... 参数: %s", JSON.toJSONString(xlogProperties.getRpc().getOkHttp())));
        // The returned bean is the very object just stored in the field, so anything that injects
        // it works on the same listener the class uses.
        return methodEventListener;
    }

}
