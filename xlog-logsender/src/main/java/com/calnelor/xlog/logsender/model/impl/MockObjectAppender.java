package com.calnelor.xlog.logsender.model.impl;

/**
 * Uploads nothing and builds URLs from the key under a mock host.
 */
public class MockObjectAppender extends AsyncObjectAppender {
    public MockObjectAppender(int size) {
        super(size);
    }

    @Override
    protected void doSend(Payload payload) {
    }

    @Override
    protected String calcUrl(String key) {
        return String.format("https://mock/%s", key);
    }
}
