/*
 * Builds a DefaultLogEvent of type BizLog from a flat map of business fields and hands it to a
 * LogSender. The event is marked successful and carries the configured store name and event name.
 * When the sender is missing or the store or name is blank, nothing is sent and only a warning is
 * logged.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.model.impl.DefaultLogEvent;
import com.calnelor.xlog.logsender.model.BizLogSender;
import com.calnelor.xlog.logsender.model.LogSender;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DefaultBizLogSender implements BizLogSender {
    private static final String type = "BizLog";
    private final String name;
    private final String storeName;
    private final LogSender logSender;

    public DefaultBizLogSender(LogSender logSender, final String storeName, final String name) {
        this.name = name;
        this.storeName = storeName;
        this.logSender = logSender;
    }

    @Override
    public void send(final Map<String, Object> data) {
        // Checked on every call rather than in the constructor, so a misconfigured instance still
        // builds and only drops its events; whitespace-only names count as blank too.
        if (logSender == null || StringUtils.isBlank(storeName) || StringUtils.isBlank(name)) {
            log.warn(String.format("%s业务日志依赖的logSender[%b]或者storeName[%b]或者name[%b]为空，因此无法记录此日志", type, logSender == null, storeName == null, name == null));
            return;
        }

        final DefaultLogEvent event = new DefaultLogEvent();
        event.setName(name);
        event.setType(type);
        event.setSuccessful(true);
        event.setStoreName(storeName);

        for (final Map.Entry<String, Object> entry : data.entrySet()) {
            event.setExtValue(entry.getKey(), entry.getValue());
        }

        logSender.send(event);
    }
}
