package com.calnelor.xlog.springboot.autoconfiguration.model;

import java.util.List;

import lombok.Data;

/**
 * @description: XlogKafkaSenderProperties
 */
@Data
public class XlogKafkaSenderProperties {

    /**
     * x-log发送端是否可用
     */
    private boolean enabled = true;
    /**
     * x-log发送端队列大小
     */
    private int queueSize = 500;
    /**
     * 消息队列topic
     */
    private String topic;
    /**
     * 消息队列bootstrap.servers
     */
    private List<String> bootstrapServers;

}
