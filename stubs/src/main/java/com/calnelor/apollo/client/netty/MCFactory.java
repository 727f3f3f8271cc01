// Stand-in for the Janus MC client factory (not served by any registry). sendMessage keeps the
// message in an in-memory queue per request name; a message without request name cannot be routed
// and is refused (false).
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.msg.SealedMessage;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MCFactory {

    private static final Map<String, Queue<SealedMessage>> QUEUES = new ConcurrentHashMap<>();

    public static boolean sendMessage(SealedMessage message) {
        SealedMessage.Header header = message.getHeader();
        if (header == null || header.getRequestName() == null || header.getRequestName().isEmpty()) {
            return false;
        }
        return QUEUES.computeIfAbsent(header.getRequestName(), k -> new ConcurrentLinkedQueue<>()).offer(message);
    }

    /**
     * Takes the oldest message sent under the request name, or null.
     */
    public static SealedMessage receiveMessage(String requestName) {
        Queue<SealedMessage> queue = QUEUES.get(requestName);
        return queue == null ? null : queue.poll();
    }
}
