// Stand-in for the net.drarano MyBatis batch plugin's parameter interceptor (no registry serves
// it): for a BatchParameter it binds the statement's parameters once per element and adds each
// binding to the JDBC batch.
package net.drarano.mybatis.batch;

import java.sql.PreparedStatement;
import java.util.Properties;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;

@Intercepts(@Signature(type = ParameterHandler.class, method = "setParameters", args = PreparedStatement.class))
public class BatchParameterHandler implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        ParameterHandler handler = (ParameterHandler) invocation.getTarget();
        if (!(handler.getParameterObject() instanceof BatchParameter<?> batchParameter)) {
            return invocation.proceed();
        }
        MetaObject meta = SystemMetaObject.forObject(handler);
        MappedStatement mappedStatement = (MappedStatement) meta.getValue("mappedStatement");
        BoundSql boundSql = (BoundSql) meta.getValue("boundSql");
        PreparedStatement ps = (PreparedStatement) invocation.getArgs()[0];
        for (Object element : batchParameter.getList()) {
            new DefaultParameterHandler(mappedStatement, element, boundSql).setParameters(ps);
            ps.addBatch();
        }
        return null;
    }

    @Override
    public Object plugin(Object target) {
        return target instanceof ParameterHandler ? Plugin.wrap(target, this) : target;
    }

    @Override
    public void setProperties(Properties properties) {
    }
}
