/*
 * Shrinks a MyBatis log event that would exceed a size limit. It uploads the SQL-with-parameters
 * text, the result text or both through an ObjectSender and keeps only the returned URLs. The
 * caller sets the ObjectSender before calling compact, and events of other types are left alone.
 * Any failure is recorded on the event as a warning message rather than thrown.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.MyBatisLogEvent;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogEventCompacter;
import com.calnelor.xlog.logsender.model.ObjectSender;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class MyBatisLogEventCompacter implements LogEventCompacter {

    /**
     * Set by the appender right before each compact call, so one compacter instance can serve
     * several senders; the most recent call to the setter wins.
     */
    private ObjectSender objectSender;

    @Override
    public void compact(final LogEvent logEvent, final int limitSize) {
        if (!(logEvent instanceof MyBatisLogEvent)) {
            return;
        }
        final MyBatisLogEvent mybatisLogEvent = (MyBatisLogEvent) logEvent;

        try {
            // Parameters are measured in UTF-8 bytes and added to getSqlSize; the newline that
            // joins them to the SQL is not counted.
            final int parameterSize = mybatisLogEvent.getParameters() == null ? 0 : mybatisLogEvent.getParameters().getBytes(StandardCharsets.UTF_8).length;
            final int sqlAndParamSize = mybatisLogEvent.getSqlSize() + parameterSize;

            final String sqlAndParam = mybatisLogEvent.getSql() + (mybatisLogEvent.getParameters() == null ? "" : ("\n" + mybatisLogEvent.getParameters()));

            final int sqlResultSize = mybatisLogEvent.getSqlResultSize();
            final String sqlResult = StringUtils.defaultIfBlank(mybatisLogEvent.getSqlResult(), "");

            // Example with limitSize 100: an SQL part of 80 and a result of 50 each fit on their
            // own but total 130, so the last branch uploads the larger SQL part. When the two
            // sizes are equal, the result is uploaded instead.
            if (sqlAndParamSize > limitSize && sqlResultSize > limitSize) {
                mybatisLogEvent.setSql(null);
                mybatisLogEvent.setParameters(null);
                mybatisLogEvent.setSqlResult(null);

                // Without an ObjectSender the URL is null, so the cleared text is gone from the
                // event.
                mybatisLogEvent.setSqlUrl(objectSender != null ? objectSender.send(sqlAndParam.getBytes(StandardCharsets.UTF_8), "json") : null);
                mybatisLogEvent.setSqlResultUrl(objectSender != null ? objectSender.send(sqlResult.getBytes(StandardCharsets.UTF_8), "json") : null);
            } else if (sqlAndParamSize > limitSize) {
                mybatisLogEvent.setSql(null);
                mybatisLogEvent.setParameters(null);

                mybatisLogEvent.setSqlUrl(objectSender != null ? objectSender.send(sqlAndParam.getBytes(StandardCharsets.UTF_8), "json") : null);
            } else if (sqlResultSize > limitSize) {
                mybatisLogEvent.setSqlResult(null);

                mybatisLogEvent.setSqlResultUrl(objectSender != null ? objectSender.send(sqlResult.getBytes(StandardCharsets.UTF_8), "json") : null);
            } else if (sqlAndParamSize + sqlResultSize > limitSize) {
                if (sqlAndParamSize > sqlResultSize) {
                    mybatisLogEvent.setSql(null);
                    mybatisLogEvent.setParameters(null);

                    mybatisLogEvent.setSqlUrl(objectSender != null ? objectSender.send(sqlAndParam.getBytes(StandardCharsets.UTF_8), "json") : null);
                } else {
                    mybatisLogEvent.setSqlResult(null);

                    mybatisLogEvent.setSqlResultUrl(objectSender != null ? objectSender.send(sqlResult.getBytes(StandardCharsets.UTF_8), "json") : null);
                }
            }

        } catch (Throwable throwable) {
            // Fields cleared before the failure stay cleared.
            mybatisLogEvent.setWarnMessage(String.format("[%s]处理日志时异常: %s", this.getClass().getSimpleName(), ExceptionUtil.toDesc(throwable)));
        }
    }

    @Override
    public void setObjectSender(final ObjectSender objectSender) {
        this.objectSender = objectSender;
    }
}
