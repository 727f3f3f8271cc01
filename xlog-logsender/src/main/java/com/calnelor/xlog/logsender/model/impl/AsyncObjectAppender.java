/*
 * Accepts byte payloads for asynchronous sending and immediately returns a URL derived from a
 * storage key built for each payload. offer queues the payload in a bounded queue, and a single
 * daemon thread started by the constructor takes payloads in FIFO order and passes each to doSend.
 * Subclasses supply the actual sending in doSend and may override calcUrl.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.utils.ApplicationUtil;
import com.calnelor.xlog.core.utils.IDUtil;
import com.calnelor.xlog.logsender.model.ObjectAppender;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

@Slf4j
public class AsyncObjectAppender implements ObjectAppender {

    private final BlockingQueue<Payload> queue;

    public AsyncObjectAppender(int queueSize) {
        // Capacity is fixed here; a queueSize below one makes LinkedBlockingQueue throw
        // IllegalArgumentException.
        queue = new LinkedBlockingQueue<>(queueSize);
        init();
    }

    @Override
    public String offer(byte[] data, String type) {
        // Key follows Xlog/LargeMessage/<env>/<yyyy-MM-dd>/<MD5>.<type>, so identical data on the
        // same day and env yields the same key; a blank MD5 falls back to a random 32-character
        // UUID.
        var key = String.format("%s/%s/%s/%s.%s",
                "Xlog/LargeMessage",
                ApplicationUtil.getEnv(),
                DateFormatUtils.format(new Date(), "yyyy-MM-dd"),
                StringUtils.defaultIfBlank(IDUtil.getMD5(data), IDUtil.genUUID32()),
                type);

        var payload = new Payload();
        payload.setData(data);
        payload.setType(type);
        payload.setKey(key);

        // 把异步的内容扔到缓存队列里面
        queue.offer(payload);

        // The URL is returned even when the queue is full, because a full queue makes offer return
        // false and the payload is dropped.
        return calcUrl(key);
    }

    protected void doSend(Payload payload) {
        // 由子类自定义发送逻辑
    }

    protected String calcUrl(String key) {
        return String.format("http://mock-server/%s", key);
    }

    private void init() {
        // 初始化后台发送线程
        var thread = new Thread(() -> {
            // The loop never exits; the thread is a daemon, so it does not keep the JVM from
            // exiting.
            while (true) {
                try {
                    // take blocks until a payload is available, so the idle thread does not spin.
                    doSend(this.queue.take());

                } catch (InterruptedException e) {
                    log.warn("收到中断异常！将立即自动重置中断状态，以维持正常逻辑的持续运行。", e);
                    // 如果出现中断异常时，只需要将中断状态重置即可
                    Thread.interrupted();
                } catch (Throwable e) {
                    // Any error thrown by doSend is logged and the payload is skipped, keeping the
                    // loop alive.
                    log.warn("收到意料之外的异常！将立即忽略，以维持正常逻辑的持续运行。", e);
                }
            }
        });

        thread.setName(this.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    protected static class Payload {
        private byte[] data;
        private String type;
        private String key;
    }
}
