// Stand-in for the xplat AWS SDK's SQS service (not served by any registry). Every send overload
// builds an SqsData and goes through sendRequestMsg, which keeps the message in an in-memory queue
// per queue name and answers with a generated message id; a blank queue name or a missing body is
// refused. receiveMsg takes the oldest message of a queue.
package com.calnelor.xplat.aws.sqs;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.xplat.aws.SqsData;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.wicp.tams.common.Result;

public class SqsService {

    public static SqsService instance = new SqsService();

    private static final Map<String, Queue<SqsData>> QUEUES = new ConcurrentHashMap<>();

    public Result sendStrMsg(String queueName, String msg, String messageGroupId, Map<String, String> attributes) {
        return sendRequestMsg(toData(queueName, msg, messageGroupId, attributes), null);
    }

    public Result sendStrMsg(String queueName, String msg, Map<String, String> attributes) {
        return sendRequestMsg(toData(queueName, msg, null, attributes), null);
    }

    public Result sendStrMsg(String queueName, String msg, Map<String, String> attributes, JSONObject config) {
        return sendRequestMsg(toData(queueName, msg, null, attributes), config);
    }

    public Result sendBase64Msg(String queueName, byte[] data, Map<String, String> attributes, JSONObject config) {
        return sendRequestMsg(toData(queueName, encode(data), null, attributes), config);
    }

    public Result sendBase64Msg(String queueName, byte[] data, Map<String, String> attributes) {
        return sendRequestMsg(toData(queueName, encode(data), null, attributes), null);
    }

    public Result sendBase64Msg(String queueName, byte[] data, String messageGroupId, Map<String, String> attributes) {
        return sendRequestMsg(toData(queueName, encode(data), messageGroupId, attributes), null);
    }

    /**
     * config (client settings of the real service) is not needed in process.
     */
    public Result sendRequestMsg(SqsData request, JSONObject config) {
        if (request.getQueueName() == null || request.getQueueName().isBlank()) {
            return Result.getError("queueName is required");
        }
        if (request.getBody() == null) {
            return Result.getError("message body is required");
        }
        request.setMessageId(UUID.randomUUID().toString());
        QUEUES.computeIfAbsent(request.getQueueName(), k -> new ConcurrentLinkedQueue<>()).add(request);
        return Result.getSuc(request.getMessageId());
    }

    public SqsData receiveMsg(String queueName) {
        Queue<SqsData> queue = QUEUES.get(queueName);
        return queue == null ? null : queue.poll();
    }

    private static String encode(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    private static SqsData toData(String queueName, String body, String messageGroupId, Map<String, String> attributes) {
        SqsData data = new SqsData();
        data.setQueueName(queueName);
        data.setBody(body);
        data.setMessageGroupId(messageGroupId);
        if (attributes != null) {
            data.setAttributes(new HashMap<>(attributes));
        }
        return data;
    }
}
