/*
 * Runs real MethodJobHandler executions after XxlJobPreparing.prepare has hooked the class and an
 * XlogMethodJobHandlerListenerImpl with null settings is put in its static _listener. Jobs has an
 * annotated method, an annotated method that throws, and an unannotated one that returns null. The
 * test checks one event per run, named from @XxlJob or "unknown", along with the success flags,
 * the thrown root cause, and the request and response text of the first run.
 */
package com.calnelor.xlog.xxljob;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.XxlJobLogEvent;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.xxljob.model.impl.XlogMethodJobHandlerListenerImpl;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;
import com.xxl.job.core.handler.impl.MethodJobHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XxlJobPreparingTest {

    /**
     * Static and shared; only one test writes to it.
     */
    static final List<LogEvent> EVENTS = new ArrayList<>();

    static final LogSender SENDER = new LogSender() {
        @Override
        public void send(LogEvent event) {
            EVENTS.add(event);
        }

        @Override
        public void send(String jsonString) {
        }
    };

    public static class Jobs {
        /**
         * Counts only bodies that finish; cleanCache throws before counting, so two runs give 2.
         */
        int runs;

        @XxlJob("syncOrders")
        public ReturnT<String> syncOrders(String param) {
            runs++;
            return new ReturnT<>("synced " + param);
        }

        @XxlJob("cleanCache")
        public ReturnT<String> cleanCache(String param) {
            throw new IllegalStateException("cache down");
        }

        public ReturnT<String> notAnnotated(String param) {
            runs++;
            // A null result still yields a successful event, just without response text.
            return null;
        }
    }

    @BeforeAll
    static void prepare() throws Exception {
        XxlJobPreparing.prepare();
        // With null settings, neither the request text nor the response text is ignored.
        MethodJobHandler.class.getField("_listener").set(null, new XlogMethodJobHandlerListenerImpl(SENDER, "store", null));
    }

    // No MethodJobHandler in a signature: JUnit would load it before prepare() rewrites it.
    void run(Jobs jobs, String method) throws Exception {
        // "day=1" is the String first argument, so it becomes the request text.
        new MethodJobHandler(jobs, Jobs.class.getMethod(method, String.class), null, null).execute("day=1");
    }

    @Test
    void eachRunOfAJobMethodYieldsAnEventNamedAfterItsAnnotation() throws Exception {
        Jobs jobs = new Jobs();
        run(jobs, "syncOrders");
        run(jobs, "notAnnotated");
        // The handler's exception arrives wrapped, so only the root cause's message is checked.
        assertThatThrownBy(() -> run(jobs, "cleanCache")).hasRootCauseMessage("cache down");

        assertThat(jobs.runs).isEqualTo(2);
        assertThat(EVENTS).hasSize(3).allMatch(e -> e instanceof XxlJobLogEvent && "store".equals(e.getStoreName())
                && "XxlJob".equals(e.getType()) && e.getTraceId() != null);
        // The unannotated method is named "unknown".
        assertThat(EVENTS).extracting(LogEvent::getName).containsExactly("syncOrders", "unknown", "cleanCache");
        assertThat(EVENTS).extracting(LogEvent::getSuccessful).containsExactly(true, true, false);
        assertThat(EVENTS.get(2).getThrowable()).hasRootCauseMessage("cache down");
        // the job parameter and the returned ReturnT as JSON
        XxlJobLogEvent sync = (XxlJobLogEvent) EVENTS.get(0);
        assertThat(sync.getRequestText()).isEqualTo("day=1");
        // The ReturnT serializes with code 200 and the content built from the parameter.
        assertThat(sync.getResponseText()).contains("\"code\":200", "\"content\":\"synced day=1\"");
    }
}
