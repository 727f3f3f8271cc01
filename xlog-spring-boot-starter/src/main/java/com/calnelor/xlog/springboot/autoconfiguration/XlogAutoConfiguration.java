/*
 * Wires the xlog logging beans into a Spring Boot application, each bean gated by its own xlog.*
 * property. A servlet filter and a RestTemplate interceptor record HTTP and RPC traffic and hand
 * it to a shared LogSender. The LogSender fans out to whichever LogAppender beans are enabled
 * (Kafka, mock), and each appender gets the ObjectSender. The ObjectSender holds at most one
 * ObjectAppender (OSS or mock), built from the object-sender properties. Every bean method reads
 * its own node of the XlogProperties held by the configuration instance, and Spring orders bean
 * creation by these parameter dependencies.
 */
package com.calnelor.xlog.springboot.autoconfiguration;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.filter.ValueFilter;
import com.calnelor.xlog.core.model.BeforeSendingEventHandler;
import com.calnelor.xlog.core.model.setting.XlogRpcSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.logsender.model.LogAppender;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.logsender.model.ObjectAppender;
import com.calnelor.xlog.logsender.model.ObjectSender;
import com.calnelor.xlog.logsender.model.impl.DefaultLogSender;
import com.calnelor.xlog.logsender.model.impl.DefaultObjectSender;
import com.calnelor.xlog.logsender.model.impl.KafkaLogAppender;
import com.calnelor.xlog.logsender.model.impl.MockLogAppender;
import com.calnelor.xlog.logsender.model.impl.MockObjectAppender;
import com.calnelor.xlog.logsender.model.impl.OssObjectAppender;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogKafkaSenderProperties;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogMockObjectSenderProperties;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogObjectSenderProperties;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogOssObjectSenderProperties;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xlog.springboot.resttemplate.model.XlogRequestInterceptor;
import com.calnelor.xlog.springboot.webmvc.model.ApiEntryProcessor;
import com.calnelor.xlog.springboot.webmvc.model.PathUtilRequiredProcessor;
import com.calnelor.xlog.springboot.webmvc.model.SwaggerUtil;
import com.calnelor.xlog.springboot.webmvc.model.XlogApiErrorResponseHandler;
import com.calnelor.xlog.springboot.webmvc.model.XlogWebFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Active only when xlog.enabled is exactly "true"; a missing property or any other value skips
 * every bean below.
 */
@Configuration
@EnableConfigurationProperties(XlogProperties.class)
@ComponentScan(basePackages = {"com.calnelor.xlog.springboot"})
@ConditionalOnProperty(prefix = "xlog", name = "enabled", havingValue = "true")
@Slf4j
public class XlogAutoConfiguration {

    /**
     * 日志输出配置时隐藏密钥
     */
    private static final ValueFilter SECRET_MASK_FILTER =
            (object, name, value) -> "secretAccessKey".equals(name) && value != null ? "******" : value;

    // Set once in the constructor and then only read; each bean method takes its own sub-node from
    // it instead of injecting properties again.
    private final XlogProperties xlogProperties;

    // The XlogProperties bean this constructor receives is the one registered by
    // @EnableConfigurationProperties on this class.
    @Autowired
    public XlogAutoConfiguration(XlogProperties xlogProperties) {
        this.xlogProperties = xlogProperties;
        // Logs the full configuration once at startup, with the secret masked.
        log.info(String.format("Xlog启动中... 参数: %s", JSON.toJSONString(xlogProperties, SECRET_MASK_FILTER)));
    }

    /**
     *  注册一个记录http日志的Servlet Filter
     */
    @Bean
    @ConditionalOnProperty(prefix = "xlog", name = "api.enabled", havingValue = "true")
    public FilterRegistrationBean<XlogWebFilter> webLogFilter(LogSender logSender,
                                                      @Autowired(required = false) XlogSettings xlogSettings,
                                                      @Autowired(required = false) XlogApiErrorResponseHandler apiErrorResponseHandler,
                                                      ApiEntryProcessor apiEntryProcessor) {
        // XlogSettings is optional. Without it the filter gets null API settings, and it still
        // gets a required LogSender and ApiEntryProcessor.
        FilterRegistrationBean<XlogWebFilter> bean = new FilterRegistrationBean<>
                (new XlogWebFilter(xlogProperties, Optional.ofNullable(xlogSettings)
                        .map(XlogSettings::getApi).orElse(null), logSender, apiErrorResponseHandler, apiEntryProcessor));
        bean.addUrlPatterns("/*");
        // Near the front of the servlet filter chain: lower order values run earlier.
        bean.setOrder(Integer.MIN_VALUE + 100);
        // Unlike the constructor and object sender logs, no mask filter is passed here, so every
        // field of the api node is printed as it is.
        log.info(String.format("xlog.api已启动... 参数: %s", JSON.toJSONString(xlogProperties.getApi())));
        // Spring Boot applies the URL pattern and order set above when it adds the wrapped filter
        // to the container, which is why the registration is returned and not the bare filter.
        return bean;
    }

    /**
     * 接口扫描处理器
     */
    @Bean
    @ConditionalOnProperty(prefix = "xlog", name = "api.enabled", havingValue = "true")
    public ApiEntryProcessor getApiEntryProcessor(@Autowired(required = false) PathUtilRequiredProcessor pathUtilRequiredProcessor,
                                                  @Autowired(required = false) SwaggerUtil swaggerUtil,
                                                  @Qualifier("requestMappingHandlerMapping") RequestMappingHandlerMapping requestMappingHandlerMapping) {
        // The PathUtilRequiredProcessor and SwaggerUtil arguments may be null when their beans are
        // absent.
        return new ApiEntryProcessor(requestMappingHandlerMapping, swaggerUtil, pathUtilRequiredProcessor);
    }

    /**
     * PathUtilRequired扫描处理器
     */
    @Bean
    @ConditionalOnProperty(prefix = "xlog", name = "api.enabled", havingValue = "true")
    @ConditionalOnClass(name = "org.springframework.web.util.ServletRequestPathUtils")
    public PathUtilRequiredProcessor getPathUtilRequiredProcessor() {
        // The class condition is given by name, so this configuration still loads without
        // ServletRequestPathUtils. In that case the bean is skipped and ApiEntryProcessor receives
        // null for it.
        return new PathUtilRequiredProcessor();
    }

    /**
     * 如果用户自行定义了LogSender，则使用用户自定义的
     */
    @Bean
    @ConditionalOnMissingBean
    public LogSender logSender(@Autowired(required = false) BeforeSendingEventHandler eventHandler,
                               List<LogAppender> logAppenderList
    ) {
        // eventHandler is null when no BeforeSendingEventHandler bean exists, and it is passed on
        // unchanged.
        DefaultLogSender logSender = new DefaultLogSender(eventHandler);
        // Every LogAppender bean is attached in list order. Kafka and mock can both be enabled at
        // the same time.
        for (LogAppender logAppender : logAppenderList) {
            logSender.addLogAppender(logAppender);
        }
        // Printed without the mask filter, which suits a node that holds only Kafka and mock
        // settings here.
        log.info(String.format("xlog.logSender已启动... 参数: %s", JSON.toJSONString(xlogProperties.getLogSender())));
        // Because of @ConditionalOnMissingBean, a user-defined LogSender replaces this one, and
        // the filter and interceptor above then receive the user's bean through their LogSender
        // parameters.
        return logSender;
    }

    /**
     * 组件：发送日志到kafka队列
     */
    @Bean
    @ConditionalOnProperty(prefix = "xlog", name = "log-sender.kafka.enabled", havingValue = "true")
    public LogAppender kafkaLogAppender(@Autowired(required = false) ObjectSender objectSender) {
        // Kafka settings are read from xlog.log-sender.kafka. The bean exists only when that
        // node's enabled flag is "true".
        XlogKafkaSenderProperties kafkaProperties = xlogProperties.getLogSender().getKafka();
        // The objectSender argument is either a user-supplied ObjectSender bean or the default one
        // built below.
        return new KafkaLogAppender(kafkaProperties.getQueueSize(), kafkaProperties.getTopic(),
                kafkaProperties.getBootstrapServers(), objectSender);
    }

    /**
     * 组件：Mock日志发送
     */
    @Bean
    @ConditionalOnProperty(prefix = "xlog", name = "log-sender.mock.enabled", havingValue = "true")
    public LogAppender mockLogAppender(@Autowired(required = false) ObjectSender objectSender) {
        // The mock appender uses a fixed 100 rather than a configured queue size.
        return new MockLogAppender(100, objectSender);
    }

    /**
     * 上传对象
     */
    @Bean
    @ConditionalOnMissingBean
    public ObjectSender objectSender() {
        // The sender is created empty and gets its appender afterwards, so any bean that receives
        // it already has the appender, or null, in place.
        DefaultObjectSender objectSender = new DefaultObjectSender();
        // This node may be null. createObjectAppender handles that by returning null.
        XlogObjectSenderProperties objectSenderProperties = xlogProperties.getObjectSender();

        // May be null when xlog.object-sender is absent or no node under it is enabled. The sender
        // is still created and returned.
        objectSender.setObjectAppender(createObjectAppender(objectSenderProperties));
        // Masked because the oss node carries secretAccessKey. Wherever that field name appears
        // with a non-null value, the filter prints "******" in its place.
        log.info(String.format("xlog.objectSender已启动... 参数: %s", JSON.toJSONString(xlogProperties.getObjectSender(), SECRET_MASK_FILTER)));
        return objectSender;
    }

    /**
     * 向所有的RestTemplate注入拦截器
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "xlog", name = "rpc.rest-template.enabled", havingValue = "true")
    public XlogRequestInterceptor xlogRequestInterceptor(LogSender logSender,
                                                         @Autowired(required = false) List<RestTemplate> restTemplateList,
                                                         @Autowired(required = false) XlogSettings xlogSettings) {
        // Missing XlogSettings gives the interceptor null RPC settings.
        XlogRpcSettings xlogRpcSettings = Optional.ofNullable(xlogSettings)
                .map(XlogSettings::getRpc)
                .orElse(null);
        // One interceptor instance is shared by every template in the loop below.
        XlogRequestInterceptor xlogRequestInterceptor = new XlogRequestInterceptor(xlogProperties, logSender, xlogRpcSettings);
        // Only RestTemplate beans existing at injection time get the interceptor.
        if (restTemplateList != null) {
            // Interceptors run in list order, so this one is appended after any interceptor a
            // template already has and runs after them.
            for (RestTemplate restTemplate : restTemplateList) {
                // getInterceptors returns the template's live list, so adding here changes that
                // template in place.
                restTemplate.getInterceptors().add(xlogRequestInterceptor);
                // The template is identified in the log only by its toString value.
                log.info(String.format("xlog.rpc.rest-template已启动...已注入到RestTemplate[%s]", restTemplate));
            }
        }
        // Returning it as a bean lets @ConditionalOnMissingBean see it. If the user defines an
        // XlogRequestInterceptor bean, this method is skipped and no template gets an interceptor
        // from here.
        return xlogRequestInterceptor;
    }

    /**
     * 创建Appender
     */
    private ObjectAppender createObjectAppender(XlogObjectSenderProperties objectSenderProperties) {
        // With no object-sender node at all, the sender is left without an appender.
        if (objectSenderProperties == null) {
            return null;
        }

        // Candidates are collected first so the number of enabled nodes can be checked in one
        // place.
        List<ObjectAppender> objectAppenderList = new ArrayList<>();
        XlogOssObjectSenderProperties oss = objectSenderProperties.getOss();
        // A missing oss node and one with enabled=false are treated the same, and neither adds an
        // appender.
        if (oss != null && oss.isEnabled()) {
            // The OSS option is filled field by field from the properties, with nothing validated
            // at this point.
            OssObjectAppender.Option option = new OssObjectAppender.Option();
            option.setIntranetEndPoint(oss.getIntranetEndPoint());
            option.setInternetEndPoint(oss.getInternetEndPoint());
            option.setBucketName(oss.getBucketName());
            option.setAccessKeyId(oss.getAccessKeyId());
            option.setSecretAccessKey(oss.getSecretAccessKey());
            // Both endpoints are copied, and the internet flag is passed along with them.
            option.setInternet(oss.isInternet());
            // Unlike the mock appender, the OSS queue size comes from configuration.
            objectAppenderList.add(new OssObjectAppender(oss.getQueueSize(), option));
        }

        XlogMockObjectSenderProperties mock = objectSenderProperties.getMock();
        if (mock != null && mock.isEnabled()) {
            // Uses the same fixed queue size of 100 as mockLogAppender.
            objectAppenderList.add(new MockObjectAppender(100));
        }

        // Example: oss.enabled=false and mock.enabled=false leaves the list empty, so null is
        // returned.
        if (objectAppenderList.isEmpty()) {
            // The caller stores this null as the sender's appender without complaint.
            return null;
        }

        // 只能有一个节点
        if (objectAppenderList.size() > 1) {
            // OSS and mock together count as two nodes and are rejected, not merged.
            throw new IllegalArgumentException("xlog.object-sender下不能存在2个以上的节点(enabled=true)");
        }

        // Reached with exactly one element. For example, oss.enabled=true and mock.enabled=false
        // returns the OSS appender, while both true throws above and stops creation of the
        // objectSender bean.
        return objectAppenderList.get(0);
    }

}
