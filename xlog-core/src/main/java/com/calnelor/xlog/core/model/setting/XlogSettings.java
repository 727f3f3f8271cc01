package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * The live settings, read from YAML; every section starts non-null, because the setting workers copy each one into the live object.
 */
@Data
public class XlogSettings {
    private XlogApiSettings api = new XlogApiSettings();
    private XlogRpcSettings rpc = new XlogRpcSettings();
    private XlogElasticsearchSettings elasticsearch = new XlogElasticsearchSettings();
    private XlogJanusSettings janus = new XlogJanusSettings();
    private XlogJooqSettings jooq = new XlogJooqSettings();
    private XlogMyBatisSettings myBatis = new XlogMyBatisSettings();
    private XlogRabbitMqSettings rabbitMq = new XlogRabbitMqSettings();
    private XlogRocketMqSettings rocketMq = new XlogRocketMqSettings();
    private XlogSqsSettings sqs = new XlogSqsSettings();
    private XlogStandaloneSettings standalone = new XlogStandaloneSettings();
    private XlogXxlJobSettings xxlJob = new XlogXxlJobSettings();
}
