/*
 * Runs three executions against an in-memory H2 database through a DSLContext whose configuration
 * registers the listener through its provider. The listener gets null settings, so SQL and result
 * logging are both on. A two-insert batch, a select and a failing delete give three events in that
 * order. They are checked for inlined SQL, command type, batch fields, row counts, result JSON
 * with its size, and the recorded exception.
 */
package com.calnelor.xlog.jooq.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.JooqLogEvent;
import com.calnelor.xlog.logsender.model.LogSender;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.junit.jupiter.api.Test;

class XlogJooqExecutionListenerTest {

    @Test
    void executionsOnADslContextYieldEventsWithInlinedSqlRowsAndResult() throws Exception {
        List<JooqLogEvent> events = new ArrayList<>();
        LogSender sender = new LogSender() {
            @Override
            public void send(LogEvent event) {
                events.add((JooqLogEvent) event);
            }

            @Override
            public void send(String jsonString) {
            }
        };
        // The named in-memory database lives while this connection is open, and all statements
        // share it.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:jooq")) {
            connection.createStatement().execute("CREATE TABLE book (title VARCHAR(64), price DECIMAL(6, 2))");
            // Null settings make the listener treat logging, SQL and result capture as enabled.
            DSLContext dsl = DSL.using(new DefaultConfiguration().set(connection).set(SQLDialect.H2)
                    .set(new XlogJooqExecutionListenerProvider(new XlogJooqExecutionListener("store", sender, null))));

            // Two separate insert queries make the batch run in MULTIPLE mode, as asserted below.
            dsl.batch(dsl.insertInto(table("book"), field("title"), field("price")).values("Dune", new BigDecimal("9.50")),
                    dsl.insertInto(table("book"), field("title"), field("price")).values("Emma", 7)).execute();
            List<?> found = dsl.select(field("title"), field("price")).from(table("book")).where(field("title").eq("Dune")).fetch();
            // A misspelt table: the query fails and its event carries the exception.
            assertThatThrownBy(() -> dsl.deleteFrom(table("bok")).where(field("title").eq("Emma")).execute())
                    .isInstanceOf(DataAccessException.class);

            assertThat(found).hasSize(1);
        }

        assertThat(events).hasSize(3).allMatch(e -> "store".equals(e.getStoreName()));
        // Only the delete is unsuccessful, because its event carries the exception.
        assertThat(events).extracting(JooqLogEvent::getSuccessful).containsExactly(true, true, false);
        JooqLogEvent batch = events.get(0);
        assertThat(batch.getName()).isEqualTo("BATCH");
        assertThat(batch.getBatchSize()).isEqualTo(2);
        assertThat(batch.getBatchMode()).isEqualTo("MULTIPLE");
        // Both inserts give "INSERT", and the set keeps just one.
        assertThat(batch.getSqlCommandType()).isEqualTo("INSERT");
        // Inlined queries are joined by a blank line, and the separator after the last is removed.
        assertThat(batch.getSql()).isEqualTo("insert into book (title, price) values ('Dune', 9.50)\n\n"
                + "insert into book (title, price) values ('Emma', 7)");
        // Two rows, one per inserted book.
        assertThat(batch.getRows()).isEqualTo(2);

        JooqLogEvent select = events.get(1);
        assertThat(select.getSqlCommandType()).isEqualTo("SELECT");
        assertThat(select.getSql()).isEqualTo("select title, price from book where title = 'Dune'");
        // The result is turned into maps and then JSON; the DECIMAL(6, 2) column keeps its scale,
        // so 9.50 stays 9.50.
        assertThat(select.getSqlResult()).isEqualTo("[{\"title\":\"Dune\",\"price\":9.50}]");
        // The result text is all ASCII, so its UTF-8 byte count equals its length.
        assertThat(select.getSqlResultSize()).isEqualTo(select.getSqlResult().length());
        // One row, the single fetched record.
        assertThat(select.getRows()).isEqualTo(1);

        JooqLogEvent delete = events.get(2);
        assertThat(delete.getSqlCommandType()).isEqualTo("DELETE");
        // The failing query still has its inlined SQL recorded, because rendering uses the query
        // itself, not its outcome.
        assertThat(delete.getSql()).isEqualTo("delete from bok where title = 'Emma'");
        assertThat(delete.getThrowable()).isInstanceOf(DataAccessException.class);
    }
}
