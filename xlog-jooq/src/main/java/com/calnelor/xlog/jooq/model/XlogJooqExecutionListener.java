/*
 * Implements a jOOQ execute listener that builds one log event for each query execution and hands
 * it to a log sender. start creates the event with trace and tenant context from LogContext and
 * stores it in the execute context under "event". end takes that event back and fills in the
 * rendered SQL, the result rows as JSON, row counts and any exception, then sends it. A null
 * settings object or a null flag counts as enabled. end depends on start having run on the same
 * context and does nothing if no event was stored.
 */
package com.calnelor.xlog.jooq.model;

import com.alibaba.fastjson2.JSON;
import com.google.common.collect.Sets;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.JooqLogEvent;
import com.calnelor.xlog.core.model.setting.XlogJooqSettings;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.jooq.Delete;
import org.jooq.ExecuteContext;
import org.jooq.ExecuteListener;
import org.jooq.Insert;
import org.jooq.Query;
import org.jooq.Result;
import org.jooq.Select;
import org.jooq.Update;
import org.jooq.impl.DSL;

public class XlogJooqExecutionListener implements ExecuteListener {
    private final LogSender logSender;
    private final String storeName;
    /**
     * May be null; every enabled flag then falls back to true.
     */
    private final XlogSettings xlogSettings;

    public XlogJooqExecutionListener(String storeName,
                                     LogSender logSender,
                                     @Nullable XlogSettings xlogSettings) {
        this.storeName = storeName;
        this.logSender = logSender;
        this.xlogSettings = xlogSettings;
    }

    @Override
    public void start(ExecuteContext ctx) {
        // The flag is read again on every call rather than cached in the constructor.
        Boolean enabled = Optional.ofNullable(xlogSettings).map(XlogSettings::getJooq).map(XlogJooqSettings::getEnabled).orElse(true);
        if (!enabled) {
            return;
        }

        JooqLogEvent event = new JooqLogEvent();
        event.setStoreName(storeName);
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setTenantInfo(LogContext.getTenantInfo());
        // Kept under the same key that end reads, so the event travels with this execution only.
        ctx.data("event", event);
    }

    @Override
    public void end(ExecuteContext ctx) {
        // If this check fails here but passed in start, the stored event is dropped without being
        // sent.
        Boolean enabled = Optional.ofNullable(xlogSettings).map(XlogSettings::getJooq).map(XlogJooqSettings::getEnabled).orElse(true);
        if (!enabled) {
            return;
        }

        JooqLogEvent event = (JooqLogEvent) ctx.data("event");
        // Null when start returned early, so nothing is logged for this execution.
        if (event == null) {
            return;
        }

        try {
            Boolean sqlEnabled = Optional.ofNullable(xlogSettings).map(XlogSettings::getJooq).map(XlogJooqSettings::getSqlEnabled).orElse(true);
            if (sqlEnabled) {
                processSqlLog(ctx, event);
            }

            Boolean sqlResultEnabled = Optional.ofNullable(xlogSettings).map(XlogSettings::getJooq).map(XlogJooqSettings::getSqlResultEnabled).orElse(true);
            if (sqlResultEnabled) {
                processSqlResultLog(ctx, event);
            }

            // A positive single row count wins; otherwise batch counts are summed, e.g. batch rows
            // [2, 0, 3] give 5. If both are zero, rows stay unset.
            if (ctx.rows() > 0) {
                event.setRows(ctx.rows());
            } else if (ctx.batchRows().length > 0) {
                event.setRows(Arrays.stream(ctx.batchRows()).sum());
            }

            if (ctx.exception() != null) {
                event.setThrowable(ctx.exception());
            }
        } catch (Throwable e) {
            event.setWarnMessage(String.format("处理Jooq的SQL执行结果时异常，%s", ExceptionUtil.toDesc(e)));
        } finally {
            logSender.send(event);
        }
    }

    private static void processSqlResultLog(ExecuteContext ctx, JooqLogEvent event) {
        Result<?> result = ctx.result();
        if (result != null) {
            // Each record becomes a column-name map, so the result is serialized as a JSON array
            // of objects.
            event.setSqlResult(JSON.toJSONString(result.intoMaps()));
        }

        final String sqlResult = event.getSqlResult();
        if (sqlResult != null) {
            // At 1,048,576 chars or more, the char count is stored to avoid encoding the whole
            // string. Below that the UTF-8 byte length is stored, e.g. a two-character Chinese
            // string counts 6.
            if (sqlResult.length() >= 1 << 20) { // 1M char
                event.setSqlResultSize(sqlResult.length());
            } else {
                event.setSqlResultSize(sqlResult.getBytes(StandardCharsets.UTF_8).length);
            }
        }
    }

    private void processSqlLog(ExecuteContext ctx, JooqLogEvent event) {
        ExecuteContext.BatchMode batchMode = ctx.batchMode();

        if (batchMode == ExecuteContext.BatchMode.NONE) {
            final Query query = ctx.query();
            if (query != null) {
                event.setName(query.getClass().getSimpleName());
                event.setSqlCommandType(extractSqlCommandType(query));
                // Inlining writes bind values into the SQL text, so the log shows literal values
                // instead of placeholders.
                event.setSql(DSL.using(ctx.configuration()).renderInlined(query));
            }
        } else if (batchMode == ExecuteContext.BatchMode.MULTIPLE || batchMode == ExecuteContext.BatchMode.SINGLE) {
            event.setName("BATCH");
            final Query[] queries = ctx.batchQueries();
            event.setBatchSize(queries.length);
            event.setBatchMode(batchMode.name());

            // The set removes duplicates, so three inserts yield "INSERT". The order of mixed
            // types in the joined string is unspecified.
            Set<String> sqlCommandTypes = Sets.newHashSet();
            StringBuilder sqlBuilder = new StringBuilder();
            for (Query q : queries) {
                sqlCommandTypes.add(extractSqlCommandType(q));
                sqlBuilder.append(DSL.using(ctx.configuration()).renderInlined(q)).append("\n\n");
            }
            // Drops the trailing blank-line separator. An empty batch makes this call throw, and
            // end's catch records it as a warning.
            sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());
            event.setSqlCommandType(String.join(" ", sqlCommandTypes));
            event.setSql(sqlBuilder.toString());
        }

        final String sql = event.getSql();
        if (sql != null) {
            if (sql.length() >= 1 << 20) { // 1M char
                event.setSqlSize(sql.length());
            } else {
                event.setSqlSize(sql.getBytes(StandardCharsets.UTF_8).length);
            }
        }
    }

    private String extractSqlCommandType(Query query) {
        // A null query, or any query that is not one of the four DML interfaces, maps to UNKNOWN.
        return switch (query) {
            case Select select -> "SELECT";
            case Update update -> "UPDATE";
            case Insert insert -> "INSERT";
            case Delete delete -> "DELETE";
            case null, default -> "UNKNOWN";
        };
    }
}
