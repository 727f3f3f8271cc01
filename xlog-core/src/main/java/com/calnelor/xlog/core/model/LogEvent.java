package com.calnelor.xlog.core.model;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.filter.ValueFilter;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * One recorded action. The type defaults to the class name less "LogEvent" (RpcLogEvent: "Rpc").
 */
@Data
public abstract class LogEvent {
    private String storeName;
    private String type = getClass().getSimpleName().replaceFirst("(Log)?Event$", "");
    private String name;
    private String traceId;
    private String parentTraceId;
    private TenantInfo tenantInfo;
    private long timestamp = System.currentTimeMillis();
    private Boolean successful = true;
    private String message;
    private String warnMessage;
    private Throwable throwable;
    /**
     * 日志最大限制，字符长度: toJson cuts every text of the event to this length.
     */
    private Integer limitSize;
    private Map<String, Object> ext = new HashMap<>();

    /**
     * A throwable also marks the event failed.
     */
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
        if (throwable != null) {
            this.successful = false;
        }
    }

    public void setExtValue(String key, Object value) {
        ext.put(key, value);
    }

    /**
     * Takes the points of the current LogContext into ext.
     */
    public void fetchContext() {
        ext.putAll(LogContext.getAllPoint());
    }

    public String toJson() {
        ValueFilter filter = (object, name, value) -> {
            if (value instanceof Throwable) {
                return ExceptionUtils.getStackTrace((Throwable) value);
            }
            if (value instanceof String && limitSize != null && limitSize > 0 && ((String) value).length() > limitSize) {
                return ((String) value).substring(0, limitSize);
            }
            return value;
        };
        return JSON.toJSONString(this, filter);
    }
}
