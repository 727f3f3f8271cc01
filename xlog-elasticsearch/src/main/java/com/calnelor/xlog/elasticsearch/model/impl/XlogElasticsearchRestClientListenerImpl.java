/*
 * Fills and sends one ElasticsearchLogEvent for each hooked RestClient call. beforeCall copies
 * trace context and request details from the Request argument. afterCall then records the HTTP
 * status and sends the event, while onException attaches the error and sends it instead. The same
 * event object moves through the hooks, so the sent event carries request data only if beforeCall
 * ran on it first.
 */
package com.calnelor.xlog.elasticsearch.model.impl;

import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.ElasticsearchLogEvent;
import com.calnelor.xlog.core.model.setting.XlogElasticsearchSettings;
import com.calnelor.xlog.core.model.setting.common.RequestText;
import com.calnelor.xlog.core.model.setting.common.UriPattern;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;

public class XlogElasticsearchRestClientListenerImpl extends MethodEventListener {
 private final LogSender logSender;
    private final String storeName;
    private final XlogElasticsearchSettings xlogElasticsearchSettings;

    /**
     * Settings may be null; then no black-path filter applies and every repeatable, non-streaming
     * body is captured.
     */
    public XlogElasticsearchRestClientListenerImpl(LogSender logSender, String storeName, @Nullable XlogElasticsearchSettings xlogElasticsearchSettings) {
        this.logSender = logSender;
        this.storeName = storeName;
        this.xlogElasticsearchSettings = xlogElasticsearchSettings;
    }

    @Override
    public void beforeCall(Object target, LogEvent logEvent, Object[] args) {
        if (!(logEvent instanceof ElasticsearchLogEvent)) {
            return;
        }
        // When the first argument is not a Request, the event is left untouched and is later sent
        // without trace or request fields.
        if (args.length < 1 || !(args[0] instanceof Request)) {
            return;
        }
        ElasticsearchLogEvent event = (ElasticsearchLogEvent) logEvent;
        event.setStoreName(this.storeName);
        event.setTraceId(LogContext.getTraceId());
        event.setParentTraceId(LogContext.getParentTraceId());
        event.setTenantInfo(LogContext.getTenantInfo());

        Request request = (Request) args[0];

        try{
            HttpEntity entity = request.getEntity();
            String endpoint = request.getEndpoint();
            event.setMethod(request.getMethod());
            if(StringUtils.isNotBlank(endpoint)){
                event.setEndpoint(endpoint);
                // For "/idx1,idx2/_search" the split gives ["", "idx1,idx2", "_search"], so name
                // is "_search" and indexCount is 2. "/_bulk" gives only two tokens, so no index
                // count is set. "/" splits to an empty array, so the whole endpoint becomes the
                // name.
                String[] tokens = endpoint.split("/");
                event.setName(tokens.length == 0 ? endpoint : tokens[tokens.length - 1]);

                if(tokens.length > 2){
                    event.setIndexCount(StringUtils.countMatches(tokens[1], ',') + 1);
                }
            }
            UriPattern blackPathPattern = Optional.ofNullable(this.xlogElasticsearchSettings).map(XlogElasticsearchSettings::getRequestText).map(RequestText::getBlackPathPattern).orElse(null);
            // The body is captured only when the method and endpoint do not match the black-path
            // pattern.
            if(blackPathPattern == null || !blackPathPattern.matches(request.getMethod(), endpoint)){
                if(entity != null){
                    if(entity.isRepeatable()){
                        // 是可重复读取的
                        // 重复读取流 isStreaming == false
                        if(!entity.isStreaming()){
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            entity.writeTo(out);
                            // toString decodes with the platform default charset, while
                            // requestSize counts bytes, not characters.
                            event.setRequestText(out.toString());
                            event.setRequestSize(out.size());
                        }
                    }
                }
            }
        }catch (Throwable ex){
            event.setWarnMessage(String.format("[Before]收集Elasticsearch[RestClient]日志数据异常: %s", ExceptionUtil.toDesc(ex)));
        }
    }

    @Override
    public Object afterCall(Object target, LogEvent logEvent, Object[] args, Object result) {

        if (!(logEvent instanceof ElasticsearchLogEvent)) {
            return result;
        }
        if (!(result instanceof Response)) {
            return result;
        }
        ElasticsearchLogEvent event = (ElasticsearchLogEvent) logEvent;
        Response originalResponse = (Response) result;
        try {
            // The status code is stored as a string.
            event.setHttpStatus("" + originalResponse.getStatusLine().getStatusCode());
        } catch (Throwable ex) {
            event.setWarnMessage("[After]收集Elasticsearch[RestClient]日志数据异常: " + ExceptionUtil.toDesc(ex));
            event.setThrowable(ex);
        } finally {
            // Sending in finally means the event goes out even when reading the status fails; the
            // result is then returned unchanged.
            logSender.send(event);
        }
        return result;
    }

    @Override
    public void onException(Object target, LogEvent logEvent, Throwable ex) {
        if (!(logEvent instanceof ElasticsearchLogEvent)){
            return;
        }
        ElasticsearchLogEvent event = (ElasticsearchLogEvent) logEvent;
        event.setThrowable(ex);
        // The event goes out with the throwable but without any HTTP status.
        logSender.send(logEvent);
    }
}
