package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogMockSenderProperties
 */
@Data
public class XlogMockSenderProperties {

    /**
     * x-log发送端是否可用
     */
    private boolean enabled = false;
    /**
     * x-log发送端队列大小
     */
    private int queueSize = 500;

}
