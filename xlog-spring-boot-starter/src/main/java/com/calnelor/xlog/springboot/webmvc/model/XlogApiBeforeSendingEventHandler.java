/*
 * A callback run on each HttpLogEvent before it is sent, returning a boolean.
 */
package com.calnelor.xlog.springboot.webmvc.model;

import com.calnelor.xlog.core.model.impl.HttpLogEvent;

public interface XlogApiBeforeSendingEventHandler {

    /**
     * 发送前处理 HttpLogEvent
     */
    boolean handle(HttpLogEvent xlogEvent);
}
