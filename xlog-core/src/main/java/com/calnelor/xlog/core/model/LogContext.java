package com.calnelor.xlog.core.model;

import com.calnelor.xlog.core.utils.IDUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The trace of the current thread: its trace id, the caller's trace id, the tenant and the points
 * that events take into their ext.
 */
public class LogContext {

    private static final ThreadLocal<LogContext> CONTEXT = ThreadLocal.withInitial(LogContext::new);

    private String traceId;
    private String parentTraceId;
    private TenantInfo tenantInfo;
    private final Map<String, Object> points = new HashMap<>();

    private LogContext() {
    }

    /**
     * Starts a new trace on this thread.
     */
    public static void init() {
        CONTEXT.remove();
        CONTEXT.get().traceId = IDUtil.genUUID32();
    }

    public static void clear() {
        CONTEXT.remove();
    }

    public static String getTraceId() {
        return CONTEXT.get().traceId;
    }

    public static void setTraceId(String traceId) {
        CONTEXT.get().traceId = traceId;
    }

    public static String getParentTraceId() {
        return CONTEXT.get().parentTraceId;
    }

    public static void setParentTraceId(String parentTraceId) {
        CONTEXT.get().parentTraceId = parentTraceId;
    }

    public static TenantInfo getTenantInfo() {
        return CONTEXT.get().tenantInfo;
    }

    public static void setTenantInfo(TenantInfo tenantInfo) {
        CONTEXT.get().tenantInfo = tenantInfo;
    }

    public static Map<String, Object> getAllPoint() {
        return new HashMap<>(CONTEXT.get().points);
    }
}
