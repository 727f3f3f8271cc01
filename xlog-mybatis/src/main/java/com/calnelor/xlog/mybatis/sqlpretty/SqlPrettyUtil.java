/*
 * Turns a MyBatis statement and its parameter object into a readable SQL string for logging.
 * prettify gets the bound SQL and collapses its whitespace. Then, for each parameter mapping in
 * order, it finds the first question mark outside single quotes and puts in the value rendered by
 * handleType. A value is the parameter object itself, a bound additional parameter, or the result
 * of an OGNL lookup on the parameter object. For the batch parameter class, the placeholders stay
 * and the parameters are recorded as JSON.
 */
package com.calnelor.xlog.mybatis.sqlpretty;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.exception.XlogException;
import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.mybatis.model.SqlPrettyResult;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Lombok;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.ognl.DefaultClassResolver;
import org.apache.ibatis.ognl.DefaultTypeConverter;
import org.apache.ibatis.ognl.Ognl;
import org.apache.ibatis.ognl.OgnlContext;

public class SqlPrettyUtil {

    /**
     * Throwing here makes even reflective instantiation fail, so the class is only used through
     * its static methods.
     */
    private SqlPrettyUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static SqlPrettyResult prettify(final MappedStatement mappedStatement, final Object parameterObject) {
        try {
            final SqlPrettyResult result = new SqlPrettyResult();

            // 获取执行SQL信息
            final BoundSql boundSql = mappedStatement.getBoundSql(parameterObject);

            // 解析参数用，
            // 由于参数db可代理具体值,通过替换问号方式,可获得包含参数的sql
            final List<ParameterMapping> parameterMappingList = boundSql.getParameterMappings();

            final Class<?> parameterClazz = parameterObject.getClass();

            // For example, "SELECT *\n  FROM t" becomes "SELECT * FROM t"; whitespace inside
            // quoted literals is collapsed too.
            String sql = boundSql.getSql()
                    // 去除多余空格
                    .replaceAll("\\s+", " ");

            // The SQL is stored before the batch check, so the early return still reports the
            // statement text with its placeholders.
            result.setSql(sql);

            // 当批量执行时
            if (isDraranoBatchPlugin(parameterClazz.getName())) {
                // 直接使用fastjson进行toString
                result.setParameters(JSON.toJSONString(parameterObject));
                result.getPlugins().add("net.drarano.mybatis.batch");
                return result;
            }

            // 循环需要替换的值，替换sql中实际值
            for (ParameterMapping parameterMapping : parameterMappingList) {
                // 获取参数值类型
                final Class<?> javaType = parameterMapping.getJavaType();
                // 获取参数值property
                final String property = parameterMapping.getProperty();

                // 查找第一个不在引号内的问号
                final int index = findFirstRealQuestionMark(sql);

                // Running out of unquoted placeholders before the mappings end stops the loop, so
                // no value lands in the wrong position.
                if (index == -1) {
                    throw XlogException.create("findFirstRealQuestionMark 索引值为-1");
                }

                try {
                    // param变量本身就是基本类型
                    if (parameterClazz == ClassUtils.primitiveToWrapper(javaType)) {
                        // A lone simple parameter is its own value, since primitiveToWrapper turns
                        // an int mapping into Integer to compare with the parameter's class.
                        sql = replaceAtIndex(sql, index, handleType(parameterObject));
                    } else {
                        // 根据property, 是否可以直接获取到，若可以则直接获取，若不行，则根据Ognl表达式获取
                        if (boundSql.hasAdditionalParameter(property)) {
                            sql = replaceAtIndex(sql, index, handleType(boundSql.getAdditionalParameter(property)));
                        } else {
                            final OgnlContext context = new OgnlContext(new DefaultClassResolver(), new DefaultTypeConverter(), new DefaultMemberAccess(true));
                            // The property, for example user.name, is evaluated as an OGNL
                            // expression with the parameter object as root.
                            sql = replaceAtIndex(sql, index, handleType(Ognl.getValue(property, context, parameterObject)));
                        }
                    }
                } catch (Throwable t) {
                    // A failure while reading or rendering one value becomes a RuntimeException
                    // carrying the cause's description from ExceptionUtil.toDesc.
                    throw new RuntimeException("PrettySQL Exception: " + ExceptionUtil.toDesc(t));
                }
            }

            // 将实际的sql放入
            result.setSql(sql);

            return result;
        } catch (Throwable t) {
            // Lombok.sneakyThrow rethrows the caught throwable as it is, checked ones included,
            // without declaring them.
            throw Lombok.sneakyThrow(t);
        }
    }

    // 判断参数是否为net.drarano.mybatis.batch的批量参数
    private static boolean isDraranoBatchPlugin(final String className) {
        // The check matches the exact class name, so the batch class is not referenced as a type.
        return "net.drarano.mybatis.batch.BatchParameter".equals(className);
    }

    /**
     * 找到不在引号内的第一个问号
     * @param sql sql
     * @return index
     */
    private static int findFirstRealQuestionMark(String sql) {
        // 是否在引号内
        boolean quoteFlag = false;
        // 遍历sql语句
        for (int i = 0; i < sql.length(); i ++) {
            final char ch = sql.charAt(i);
            if (ch == '\'') {
                // Each single quote flips the flag, so a doubled quote flips it twice and leaves
                // it unchanged; in "a = 'x?' AND b = ?" the first ? is skipped.
                quoteFlag = !quoteFlag;
            }
            if (ch == '?' && !quoteFlag) {
                return i;
            }
        }

        // Each call rescans from the start, so string values already put in, with their quotes
        // doubled, are still seen as quoted.
        return -1;
    }

    /**
     * 将指定index处的字符替换掉
     *
     * @param text text
     * @param index index
     * @param replacement replacement
     * @return string
     */
    private static String replaceAtIndex(String text, int index, String replacement) {
        // Exactly one character, the placeholder, is replaced; "a = ?" with index 4 and "1" gives
        // "a = 1".
        return text.substring(0, index) + replacement + text.substring(index + 1);
    }

    /**
     * 处理参数值类型问题
     * @param data data
     * @return string
     */
    private static String handleType(Object data) {
        if (data == null) {
            // A null value is written as an unquoted NULL.
            return "NULL";
        }
        final Class<?> clazz = data.getClass();
        if (clazz == String.class) {
            // A quote inside the value is doubled, as SQL writes it, so the quotes stay paired.
            return String.format("'%s'", ((String) data).replace("'", "''"));
        } else if (clazz == Date.class) {
            // The check compares exact classes, so Date subclasses fall through to toString.
            return String.format("'%s'", DateFormatUtils.format((Date) data, "yyyy-MM-dd HH:mm:ss"));
        } else if (clazz == BigDecimal.class) {
            // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
            return String.format("%s", ((BigDecimal) data).toPlainString());
        } else {
            // Every other type is written as its toString, unquoted.
            return data + "";
        }
    }
}
