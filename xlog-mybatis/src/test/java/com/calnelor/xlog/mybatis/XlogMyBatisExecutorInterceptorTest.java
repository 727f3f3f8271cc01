/*
 * Runs the MyBatis interceptor against an in-memory H2 database through a real mapper and checks
 * the events its sender collects. Each statement yields one MyBatisLogEvent carrying the SQL with
 * parameters inlined, the command type, the result as text and any warning. The second test shows
 * that a settings object passed to the interceptor overrides its constructor flags and is read
 * again on each statement.
 */
package com.calnelor.xlog.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.MyBatisLogEvent;
import com.calnelor.xlog.core.model.setting.XlogMyBatisSettings;
import com.calnelor.xlog.logsender.model.LogSender;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class XlogMyBatisExecutorInterceptorTest {

    /**
     * Has no getters, so the values behind #{title}, #{created} and #{amount} are read from the
     * private fields.
     */
    public static class Invoice {
        private String title;
        private Date created;
        private BigDecimal amount;

        Invoice(String title, Date created, BigDecimal amount) {
            this.title = title;
            this.created = created;
            this.amount = amount;
        }
    }

    public interface InvoiceMapper {
        /**
         * The quoted '?' is a literal that must come out of inlining unchanged while the three
         * placeholders are filled; the newline and indentation shrink to one space in the logged
         * SQL.
         */
        @Insert("INSERT INTO invoice (note, title, created, amount)\n   VALUES ('?', #{title}, #{created}, #{amount})")
        int insert(Invoice invoice);

        @Select("SELECT title, amount FROM invoice WHERE title = #{title}")
        List<Map<String, Object>> findByTitle(String title);

        @Select("SELECT COUNT(*) FROM invoice WHERE amount > #{minimum}")
        int countAbove(int minimum);
    }

    final List<MyBatisLogEvent> events = new ArrayList<>();
    /**
     * Only the LogEvent overload records anything; events collects them in call order.
     */
    final LogSender sender = new LogSender() {
        @Override
        public void send(LogEvent event) {
            events.add((MyBatisLogEvent) event);
        }

        @Override
        public void send(String jsonString) {
        }
    };

    /**
     * Builds a named in-memory H2 database with the invoice table, registers the interceptor and
     * mapper, and opens an auto-commit session; DB_CLOSE_DELAY=-1 keeps the database alive after
     * the setup connection closes, so the table is still there for MyBatis. Each test passes its
     * own name so the CREATE TABLE does not collide.
     */
    static SqlSession session(String db, XlogMyBatisExecutorInterceptor interceptor) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("CREATE TABLE invoice (note VARCHAR(8), title VARCHAR(64), created TIMESTAMP, amount DECIMAL(10, 2))");
        }
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
        configuration.addInterceptor(interceptor);
        configuration.addMapper(InvoiceMapper.class);
        return new SqlSessionFactoryBuilder().build(configuration).openSession(true);
    }

    @Test
    void statementsOnARealSessionYieldEventsWithInlinedSqlAndResult() throws Exception {
        // Months are zero-based here, so 2 is March, giving the '2024-03-05 10:20:30' seen in the
        // inlined SQL.
        Date created = new GregorianCalendar(2024, 2, 5, 10, 20, 30).getTime();
        List<Map<String, Object>> found;
        List<Map<String, Object>> none;
        try (SqlSession session = session("inline", new XlogMyBatisExecutorInterceptor("store", sender, true, true, null))) {
            InvoiceMapper mapper = session.getMapper(InvoiceMapper.class);
            mapper.insert(new Invoice("Paper", created, new BigDecimal("12.50")));
            // 1E+3 is logged as 1000 and 12.50 keeps its scale, so inlined decimals are written in
            // plain notation.
            mapper.insert(new Invoice("Ink", created, new BigDecimal("1E+3")));
            found = mapper.findByTitle("Paper");
            // A null parameter cannot be inlined: the placeholder SQL is logged with a warning.
            none = mapper.findByTitle(null);
            // A lone primitive parameter is inlined as it is.
            assertThat(mapper.countAbove(100)).isEqualTo(1);
        }

        assertThat(found).hasSize(1);
        assertThat(none).isEmpty();
        assertThat(events).hasSize(5).allMatch(e -> "store".equals(e.getStoreName()) && e.getSuccessful());
        assertThat(events).extracting(MyBatisLogEvent::getSql).containsExactly(
                "INSERT INTO invoice (note, title, created, amount) VALUES ('?', 'Paper', '2024-03-05 10:20:30', 12.50)",
                "INSERT INTO invoice (note, title, created, amount) VALUES ('?', 'Ink', '2024-03-05 10:20:30', 1000)",
                "SELECT title, amount FROM invoice WHERE title = 'Paper'",
                "SELECT title, amount FROM invoice WHERE title = ?",
                "SELECT COUNT(*) FROM invoice WHERE amount > 100");
        assertThat(events).extracting(MyBatisLogEvent::getSqlCommandType).containsExactly("INSERT", "INSERT", "SELECT", "SELECT", "SELECT");
        assertThat(events.get(0).getName()).isEqualTo(InvoiceMapper.class.getName() + ".insert");
        assertThat(events.get(0).getSqlResult()).isEqualTo("1");
        // Parsed before comparing so key order and spacing do not matter; H2 reports the column
        // labels in upper case.
        assertThat(JSON.parse(events.get(2).getSqlResult())).isEqualTo(JSON.parse("[{\"TITLE\":\"Paper\",\"AMOUNT\":12.50}]"));
        assertThat(events.get(2).getSqlResultSize()).isEqualTo(events.get(2).getSqlResult().length());
        assertThat(events.subList(0, 3)).allMatch(e -> e.getWarnMessage() == null);
        assertThat(events.get(4).getWarnMessage()).isNull();
        // The null-parameter select warns, yet its empty result is still recorded.
        assertThat(events.get(3).getWarnMessage()).startsWith("(前)MyBatisExecutor埋点数据解析SQL发生异常");
        assertThat(events.get(3).getSqlResult()).isEqualTo("[]");
    }

    @Test
    void liveSettingsWinOverTheConstructorFlagsAndCanSwitchLoggingOff() throws Exception {
        // The settings turn SQL logging off and result logging on; the assertions below show these
        // win over the constructor flags.
        XlogMyBatisSettings settings = new XlogMyBatisSettings();
        settings.setSqlEnabled(false);
        settings.setSqlResultEnabled(true);
        try (SqlSession session = session("settings", new XlogMyBatisExecutorInterceptor("store", sender, true, false, settings))) {
            InvoiceMapper mapper = session.getMapper(InvoiceMapper.class);
            mapper.insert(new Invoice("Paper", new Date(), BigDecimal.ONE));
            // Switched off mid-session: the second insert and the select that follow yield no
            // events, so the settings are read per statement.
            settings.setEnabled(false);
            mapper.insert(new Invoice("Ink", new Date(), BigDecimal.TEN));
            assertThat(mapper.findByTitle("Ink")).hasSize(1);
        }

        // Only the first insert is logged, without its SQL but with its update count.
        assertThat(events).hasSize(1);
        assertThat(events.get(0).getSql()).isNull();
        assertThat(events.get(0).getSqlResult()).isEqualTo("1");
    }
}
