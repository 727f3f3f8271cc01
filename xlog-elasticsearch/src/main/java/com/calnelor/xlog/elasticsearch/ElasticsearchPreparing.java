/*
 * Hooks the Elasticsearch low-level RestClient's public performRequest method so its calls raise
 * ElasticsearchLogEvent instances for a MethodEventListener, with Node.class passed along with the
 * target names.
 */
package com.calnelor.xlog.elasticsearch;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.ElasticsearchLogEvent;
import com.calnelor.xlog.core.utils.JavassistUtil;

import lombok.extern.slf4j.Slf4j;

import org.elasticsearch.client.Node;

@Slf4j
public class ElasticsearchPreparing {
    public static void prepare(){
        String className = "org.elasticsearch.client.RestClient";
        String methodName = "performRequest";
        Integer modifiers = java.lang.reflect.Modifier.PUBLIC;
        try {
            boolean result = JavassistUtil.installEventListener(className, Node.class, methodName, modifiers
                    , MethodEventListener.class, ElasticsearchLogEvent.class);
            // A false result logs nothing, so a skipped install is silent.
            if(result){
                log.info(String.format("%s.%s 已完成字节码变更处理并载入到ClassLoader中...", className, methodName));
            }
        }catch (Throwable e){
            log.error(String.format("%s.%s 字节码变更失败...", className, methodName), e);
        }
    }
}
