/*
 * Drives the MyBatis example's invoice endpoints one after another in a single test, and after
 * each call reads the statements the logger recorded from the shared mock appender. The checks
 * show parameters inlined as literals in the logged SQL. The calls share one database, so their
 * order matters: the PUT changes row 1 before the inserts, and the final ids=5,6 query reads rows
 * that the batch insert added. events discards non-MyBatis events while it polls, so those are
 * consumed, not kept for later reads.
 */
package com.calnelor.xlog.test.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.MyBatisLogEvent;
import com.calnelor.xlog.logsender.model.LogAppender;
import com.calnelor.xlog.logsender.model.impl.MockLogAppender;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MyBatisApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LogAppender logAppender;

    @Test
    void everyEndpointAnswersAndEachStatementIsRecordedWithItsValues() throws InterruptedException {
        assertThat(call(HttpMethod.GET, "/invoices/1")).contains("\"invoiceNo\":\"00000001\"");
        // The '?' and '''' here sit inside string literals and come back unchanged; only the real
        // placeholder is replaced by the value 1.
        assertThat(sqls(1)).containsExactly("select '?' as disturbance, '''', t.* from t_invoice as t where id = 1");

        // Three newline-separated results, each containing row 1, and three statements: the same
        // id-in query twice, then a lookup by id 1.
        assertThat(call(HttpMethod.GET, "/invoices?ids=1,2").split("\n")).hasSize(3)
                .allSatisfy(line -> assertThat(line).contains("\"id\":1"));
        assertThat(sqls(3)).containsExactly("select * from t_invoice where id in ( 1 , 2 )",
                "select * from t_invoice where id in ( 1 , 2 )", "select * from t_invoice where id = 1");

        // Both results and both statements hold the two filters, each rendered as a quoted string
        // literal.
        assertThat(call(HttpMethod.GET, "/invoices?invoiceCode=000000000001&invoiceNo=00000002").split("\n"))
                .hasSize(2).allSatisfy(line -> assertThat(line).contains("\"id\":2"));
        assertThat(sqls(2)).allSatisfy(sql -> assertThat(sql)
                .endsWith("where invoice_code = '000000000001' and invoice_no = '00000002'"));

        // Row 2 was created at 21:59 on that day, after the midnight the date stands for.
        assertThat(call(HttpMethod.GET, "/invoices?createdAtLte=2023-01-18")).contains("\"id\":1").doesNotContain("\"id\":2");
        // Only the prefix is compared, so the time part that follows the rendered date is not
        // pinned.
        assertThat(sqls(1).get(0)).startsWith("select * from t_invoice where created_at <= '2023-01-18");

        // The PUT answers its update count, and the decimal appears unquoted in the recorded
        // update.
        assertThat(call(HttpMethod.PUT, "/invoices/1?invoiceAmount=99.50")).isEqualTo("1");
        assertThat(sqls(1)).containsExactly("update t_invoice set invoice_amount = 99.50 where id = 1");

        assertThat(call(HttpMethod.POST, "/invoices")).isEqualTo("2");
        // The POST answers 2 and records two statements, each with every value inlined and no
        // placeholder left.
        assertThat(sqls(2)).allSatisfy(sql -> assertThat(sql).contains("values (", "'000000000001'", "'20230118'").doesNotContain("?"));

        // The batch insert is recorded as one event whose parameters include both new invoice
        // numbers.
        assertThat(call(HttpMethod.POST, "/invoices/batch")).isEqualTo("ok");
        List<MyBatisLogEvent> batch = events(1);
        assertThat(batch.get(0).getParameters()).contains("00000005", "00000006");
        assertThat(call(HttpMethod.GET, "/invoices?ids=5,6")).contains("\"id\":5", "\"id\":6");
        assertThat(sqls(3).get(0)).isEqualTo("select * from t_invoice where id in ( 5 , 6 )");
    }

    @Test
    void noMatchingIdGivesEmptyResults() throws InterruptedException {
        ResponseEntity<String> response = rest.getForEntity("/test-mybatis/invoices?ids=99", String.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // For an id with no row, the endpoint answers two empty lists and null, one per line.
        assertThat(response.getBody()).isEqualTo("[]\n[]\nnull");
        // The second recorded statement has an empty in-list, showing the collection parameter
        // rendered with no elements.
        assertThat(sqls(2).get(1)).isEqualTo("select * from t_invoice where id in ( )");
    }

    private String call(HttpMethod method, String path) {
        // Every path gets the /test-mybatis prefix and is sent with no body or headers; only the
        // body is returned, so the status is not checked here.
        return rest.exchange("/test-mybatis" + path, method, null, String.class).getBody();
    }

    private List<String> sqls(int count) throws InterruptedException {
        return events(count).stream().map(MyBatisLogEvent::getSql).toList();
    }

    /**
     * Collects up to count MyBatis events and stops early when poll returns null, so callers may
     * get a shorter list; other event kinds are dropped.
     */
    private List<MyBatisLogEvent> events(int count) throws InterruptedException {
        List<MyBatisLogEvent> events = new ArrayList<>();
        for (LogEvent e; events.size() < count && (e = ((MockLogAppender) logAppender).poll()) != null; ) {
            if (e instanceof MyBatisLogEvent m) {
                events.add(m);
            }
        }
        return events;
    }
}
