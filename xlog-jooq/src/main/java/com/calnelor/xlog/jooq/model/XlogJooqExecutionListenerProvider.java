/*
 * Wraps one execution listener so jOOQ can obtain it through its listener provider interface.
 */
package com.calnelor.xlog.jooq.model;

import org.jooq.ExecuteListener;
import org.jooq.ExecuteListenerProvider;

public class XlogJooqExecutionListenerProvider implements ExecuteListenerProvider {

    private final XlogJooqExecutionListener listener;

    public XlogJooqExecutionListenerProvider(XlogJooqExecutionListener listener) {
        this.listener = listener;
    }

    @Override
    public ExecuteListener provide() {
        // The same instance is returned on every call, so all executions share it.
        return listener;
    }

}
