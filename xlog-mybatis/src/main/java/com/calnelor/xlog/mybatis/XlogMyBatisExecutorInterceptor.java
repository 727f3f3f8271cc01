/*
 * Wraps MyBatis executor query and update calls so that each one, unless switched off by settings,
 * produces a MyBatisLogEvent handed to the LogSender. The event takes its trace and tenant data
 * from LogContext, gets statement metadata and optional prettified SQL before the call, and gets
 * the optional JSON result after it. Event-building failures become warn messages and never stop
 * the SQL call. Failed calls still send the event, then rethrow.
 */
package com.calnelor.xlog.mybatis;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.MyBatisLogEvent;
import com.calnelor.xlog.core.model.setting.XlogMyBatisSettings;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.mybatis.model.SqlPrettyResult;
import com.calnelor.xlog.mybatis.sqlpretty.SqlPrettyUtil;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 拦截 MyBatis Executor 的 query/update 调用并发送日志事件。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Intercepts({
  // In all three signatures args[0] is the MappedStatement and args[1] the parameter object, which
  // beforeExecute relies on.
  @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
  @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class}),
  @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})
})
public class XlogMyBatisExecutorInterceptor implements Interceptor {

  // Constructor flags used only when settings is null or leaves the matching switch unset.
  private final String storeName;
  private final LogSender logSender;
  private final boolean sqlEnabled;
  private final boolean sqlResultEnabled;

  private final XlogMyBatisSettings settings;

  public XlogMyBatisExecutorInterceptor(
      String storeName,
      LogSender logSender,
      boolean sqlEnabled,
      boolean sqlResultEnabled,
      XlogMyBatisSettings myBatisSettings) {

    this.storeName = storeName;
    this.logSender = logSender;
    this.sqlEnabled = sqlEnabled;
    this.sqlResultEnabled = sqlResultEnabled;
    this.settings = myBatisSettings;

  }

  @Override
  public Object intercept(Invocation invocation) throws Throwable {

    // Only an explicit false skips logging; null settings or a null switch keep logging on.
    Boolean enabledSetting = Optional.ofNullable(settings).map(XlogMyBatisSettings::getEnabled).orElse(null);
    if (enabledSetting != null && !enabledSetting) {
      return invocation.proceed();
    }

    MyBatisLogEvent event = new MyBatisLogEvent();
    event.setStoreName(this.storeName);
    event.setTraceId(LogContext.getTraceId());
    event.setParentTraceId(LogContext.getParentTraceId());
    event.setTenantInfo(LogContext.getTenantInfo());

    // 数据补充
    beforeExecute(event, invocation);

    // 逻辑执行
    Object result;
    // The event is sent on both paths, so every intercepted call that gets past the switch yields
    // exactly one send.
    try {
      result = invocation.proceed();
    } catch (Throwable throwable) {
      // Only an InvocationTargetException has its target recorded; the original throwable is
      // rethrown unchanged either way.
      if (throwable instanceof InvocationTargetException) {
        // 记录被反射包装的原始异常
        event.setThrowable(((InvocationTargetException) throwable).getTargetException());
      }

      logSender.send(event);
      throw throwable;
    }

    // 数据补充
    afterExecute(event, invocation, result);

    // 日志发送
    logSender.send(event);

    return result;
  }

  @Override
  public Object plugin(Object o) {

    // Only Executor targets are proxied, matching the @Intercepts signatures; anything else passes
    // through.
    if (o instanceof Executor) {
      return Plugin.wrap(o, this);
    }

    return o;
  }

  @Override
  public void setProperties(Properties properties) {
  }

  // Both levels catch Throwable so that a logging problem can never block the statement.
  private void beforeExecute(MyBatisLogEvent event, Invocation invocation) {

    try {
      Object[] args = invocation.getArgs();
      MappedStatement mappedStatement = (MappedStatement) args[0];
      Object parameterObject = args[1];
      event.setName(mappedStatement.getId());
      event.setResourceFile(mappedStatement.getResource());
      event.setSqlCommandType(mappedStatement.getSqlCommandType().name());

      // SQL美化
      try {
        // 未配置开关时使用构造参数
        Boolean sqlEnabledSetting = Optional.ofNullable(settings)
            .map(XlogMyBatisSettings::getSqlEnabled).orElse(null);
        // Settings win when set: settings false with constructor true gives no SQL; settings null
        // with constructor true gives SQL.
        if ((sqlEnabledSetting != null && sqlEnabledSetting)
            || (sqlEnabledSetting == null && this.sqlEnabled)) {

          SqlPrettyResult sqlPrettyResult = SqlPrettyUtil.prettify(mappedStatement, parameterObject);
          event.setSql(sqlPrettyResult.getSql());
          // Size is in UTF-8 bytes, so a CJK character counts as 3.
          event.setSqlSize(event.getSql().getBytes(StandardCharsets.UTF_8).length); // UTF-8 获取字节长度
          event.setParameters(sqlPrettyResult.getParameters());
          event.setPlugins(StringUtils.join(sqlPrettyResult.getPlugins(), " "));
        }
      } catch (Throwable throwable) {
        // On prettify failure the unformatted bound SQL is used instead, without parameters or
        // plugins.
        event.setWarnMessage("(前)MyBatisExecutor埋点数据解析SQL发生异常: " + ExceptionUtil.toDesc(throwable));
        event.setSql(mappedStatement.getBoundSql(parameterObject).getSql());
        event.setSqlSize(event.getSql().getBytes(StandardCharsets.UTF_8).length); // UTF-8 获取字节长度
      }
    } catch (Throwable throwable) {
      // If the fallback getBoundSql also throws, this message replaces the inner one.
      event.setWarnMessage("(前)MyBatisExecutor埋点数据收集发生异常: " + ExceptionUtil.toDesc(throwable));
    }
  }

  // Runs only after a successful call, since the failure path sends and rethrows first.
  private void afterExecute(MyBatisLogEvent event, Invocation invocation, Object result) {
    try {
      // 未配置开关时使用构造参数
      Boolean sqlResultEnabledSetting = Optional.ofNullable(settings)
          .map(XlogMyBatisSettings::getSqlResultEnabled).orElse(null);
      // Same three-state rule as the SQL switch, using the result switch.
      if ((sqlResultEnabledSetting != null && sqlResultEnabledSetting)
          || (sqlResultEnabledSetting == null && this.sqlResultEnabled)) {
        // Serializing the whole result can be large for big query lists; a serialization error
        // only sets a warn message and the event is still sent.
        event.setSqlResult(JSON.toJSONString(result));
        event.setSqlResultSize(event.getSqlResult().getBytes(StandardCharsets.UTF_8).length); // UTF-8 获取字节长度
      }
    } catch (Throwable throwable) {
      event.setWarnMessage("(后)MyBatisExecutor埋点数据收集发生异常: " + ExceptionUtil.toDesc(throwable));
    }
  }
}
