/*
 * Registers the batch library's parameter and statement handlers as Spring beans, both at
 * @Order(0). They come from the same library that supplies the BatchParameter type used by the
 * mapper's batch insert.
 */
package com.calnelor.xlog.test.mybatis;

import net.drarano.mybatis.batch.BatchParameterHandler;
import net.drarano.mybatis.batch.BatchStatementHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
public class MyBatisBatchConfiguration {

    @Bean
    @Order(0)
    public BatchParameterHandler parameterHandlerInterceptor() {
        return new BatchParameterHandler();
    }

    @Bean
    @Order(0)
    public BatchStatementHandler batchStatementHandlerInterceptor() {
        return new BatchStatementHandler();
    }
}
