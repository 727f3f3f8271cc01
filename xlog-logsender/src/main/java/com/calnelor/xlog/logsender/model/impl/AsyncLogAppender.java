package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.logsender.model.LogAppender;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.extern.slf4j.Slf4j;

/**
 * Buffers events and JSON strings in two bounded queues, each drained by its own started thread.
 * Subclasses override doSend to do the real delivery.
 */
@Slf4j
public class AsyncLogAppender implements LogAppender {
    private final BlockingQueue<LogEvent> queue;

    private final BlockingQueue<String> stringQueue;

    public AsyncLogAppender(final int queueSize) {
        this.queue = new LinkedBlockingQueue<>(queueSize);
        this.stringQueue = new LinkedBlockingQueue<>(queueSize);
        init();
    }

    @Override
    public void offer(final LogEvent event) {
        // Never blocks. When the queue already holds queueSize items, the event is dropped and the
        // result of offer is ignored.
        queue.offer(event);
    }

    @Override
    public void offer(String jsonString) {
        stringQueue.offer(jsonString);
    }

    protected void doSend(final LogEvent event) {

    }

    protected void doSend(final String jsonString) {

    }

    private void init() {
        // The loop never exits. Any Throwable from doSend is logged, so one failing event does not
        // stop the worker.
        final Thread thread = new Thread(() -> {
            while (true) {
                try {
                    doSend(queue.take());
                } catch (final InterruptedException e) {
                    log.warn("收到中断异常！将立即自动重置中断状态，以维持正常逻辑的持续运行。", e);
                    // The status stays cleared, so the next take() waits again.
                    Thread.interrupted();
                } catch (final Throwable e) {
                    log.warn("收到意料之外的异常！将立即忽略，以维持正常逻辑的持续运行。", e);
                }
            }
        });

        // Named after the concrete subclass, so each appender's worker can be told apart. Daemon,
        // so the endless worker does not keep the JVM from exiting.
        thread.setName(getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();

        final Thread thread2 = new Thread(() -> {
            while (true) {
                try {
                    doSend(stringQueue.take());
                } catch (final InterruptedException e) {
                    log.warn("收到中断异常！将立即自动重置中断状态，以维持正常逻辑的持续运行。", e);
                    // The status stays cleared, so the next take() waits again.
                    Thread.interrupted();
                } catch (final Throwable e) {
                    log.warn("收到意料之外的异常！将立即忽略，以维持正常逻辑的持续运行。", e);
                }
            }
        });

        thread2.setName(getClass().getSimpleName() + "-2");
        thread2.setDaemon(true);
        thread2.start();
    }
}
