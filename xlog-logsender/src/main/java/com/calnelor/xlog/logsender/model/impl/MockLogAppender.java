/*
 * Captures events instead of publishing them. Each event taken by the inherited worker thread is
 * compacted the same way as in KafkaLogAppender, then stored in a local queue. Callers read it
 * back with poll.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.logsender.factory.LogEventCompacterFactory;
import com.calnelor.xlog.logsender.model.LogEventCompacter;
import com.calnelor.xlog.logsender.model.ObjectSender;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MockLogAppender extends AsyncLogAppender {

    public static final int MOCK_MESSAGE_LIMIT_SIZE = 985661;

    private final ObjectSender objectSender;

    private final LogEventCompacterFactory logEventCompacterFactory;

    private final BlockingQueue<LogEvent> eventQueue;

    /**
     * @param queueSize    内部队列的长度
     * @param objectSender 对象存储服务的封装
     */
    public MockLogAppender(final int queueSize, final ObjectSender objectSender) {
        super(queueSize);
        this.objectSender = objectSender;
        this.logEventCompacterFactory = new LogEventCompacterFactory();
        // Kept apart from the inherited queues: those hold pending events, while this one holds
        // events that have already been processed.
        this.eventQueue = new LinkedBlockingQueue<LogEvent>(queueSize);
    }

    @Override
    protected void doSend(final LogEvent event) {
        final LogEventCompacter eventCompacter = logEventCompacterFactory.getEventCompacter(event.getClass());
        if (eventCompacter != null) {
            eventCompacter.setObjectSender(objectSender);
            eventCompacter.compact(event, MOCK_MESSAGE_LIMIT_SIZE);
        }

        event.toJson();
        // offer drops the event without blocking when eventQueue already holds queueSize items.
        eventQueue.offer(event);
    }

    public LogEvent poll() throws InterruptedException {
        return poll(3);
    }

    /**
     * Returns null if no event arrives within the given number of seconds; poll() waits 3 seconds.
     */
    public LogEvent poll(final int seconds) throws InterruptedException {
        return eventQueue.poll(seconds, TimeUnit.SECONDS);
    }
}
