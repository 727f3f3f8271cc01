// Stand-in for the message bus SDK client (not served by any registry). pub keeps each published
// message in an in-memory queue per publish code and answers with a generated message id; a
// request without publish code or content is refused, as the bus would.
package com.calnelor.janus.message.sdk;

import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;

import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.Data;

@Data
public class MBClient {

    private static final Map<String, Queue<PubRequest>> QUEUES = new ConcurrentHashMap<>();

    private String url;
    private String token;

    public static MBClient getInstance(String url, String token) {
        MBClient client = new MBClient();
        client.setUrl(url);
        client.setToken(token);
        return client;
    }

    public PubResponse pub(PubRequest pubRequest) {
        PubResponse response = new PubResponse();
        if (pubRequest.getPubCode() == null || pubRequest.getPubCode().isEmpty()) {
            response.setSuccess(false);
            response.setError("pubCode is required");
        } else if (pubRequest.getRequestMessage() == null || pubRequest.getRequestMessage().getContent() == null) {
            response.setSuccess(false);
            response.setError("message content is required");
        } else {
            QUEUES.computeIfAbsent(pubRequest.getPubCode(), k -> new ConcurrentLinkedQueue<>()).add(pubRequest);
            response.setSuccess(true);
            response.setMessageId(UUID.randomUUID().toString().replace("-", ""));
        }
        return response;
    }

    /**
     * Takes the oldest message published under the code, or null.
     */
    public static PubRequest poll(String pubCode) {
        Queue<PubRequest> queue = QUEUES.get(pubCode);
        return queue == null ? null : queue.poll();
    }
}
