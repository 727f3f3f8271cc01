// Stand-in for the net.drarano MyBatis batch plugin's statement interceptor (no registry serves
// it): for a BatchParameter it runs the JDBC batch that BatchParameterHandler filled and returns
// the summed update counts.
package net.drarano.mybatis.batch;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;

@Intercepts(@Signature(type = StatementHandler.class, method = "update", args = Statement.class))
public class BatchStatementHandler implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        StatementHandler handler = (StatementHandler) invocation.getTarget();
        if (!(handler.getParameterHandler().getParameterObject() instanceof BatchParameter)) {
            return invocation.proceed();
        }
        int[] counts = ((PreparedStatement) invocation.getArgs()[0]).executeBatch();
        return Arrays.stream(counts).sum();
    }

    @Override
    public Object plugin(Object target) {
        return target instanceof StatementHandler ? Plugin.wrap(target, this) : target;
    }

    @Override
    public void setProperties(Properties properties) {
    }
}
