/*
 * Root settings bean that Spring Boot binds from properties under the xlog prefix, with one nested
 * settings object per feature. Each nested object is created when the bean is constructed, so
 * nested keys bind into it and reading code gets defaults rather than null when a section is
 * absent.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "xlog")
@Data
@NoArgsConstructor
public class XlogProperties {
    /**
     * Off unless xlog.enabled is set to true.
     */
    private boolean enabled = false;
    private String storeName;
    private XlogSettingProperties setting = new XlogSettingProperties();
    private XlogSenderProperties logSender = new XlogSenderProperties();
    private XlogApiProperties api = new XlogApiProperties();
    private XlogRpcProperties rpc = new XlogRpcProperties();
    private XlogObjectSenderProperties objectSender = new XlogObjectSenderProperties();
    private XlogSqsProperties sqs = new XlogSqsProperties();
    private XlogMessageBusProperties messageBus = new XlogMessageBusProperties();
    private XlogRabbitMqProperties rabbitMq = new XlogRabbitMqProperties();
    private XlogStandaloneProperties standalone = new XlogStandaloneProperties();
    private XlogMyBatisProperties mybatis = new XlogMyBatisProperties();
    private XlogScheduleProperties schedule = new XlogScheduleProperties();
    private XlogUltramanProperties ultraman = new XlogUltramanProperties();
}
