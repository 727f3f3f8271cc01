/*
 * Publishes log events and JSON strings as string records to one Kafka topic, from the background
 * worker threads inherited from AsyncLogAppender. Before a LogEvent is turned into JSON, a
 * compacter chosen by the event's class may move oversized fields to object storage through the
 * ObjectSender, keeping the record near KAFKA_MESSAGE_LIMIT_SIZE bytes. close() flushes and
 * releases the producer.
 */
package com.calnelor.xlog.logsender.model.impl;

import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.logsender.factory.LogEventCompacterFactory;
import com.calnelor.xlog.logsender.model.LogEventCompacter;
import com.calnelor.xlog.logsender.model.ObjectSender;

import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaLogAppender extends AsyncLogAppender {

    private final static int KAFKA_MESSAGE_LIMIT_SIZE = 985661;

    private final String topic;

    private final Producer<String, String> producer;

    private final ObjectSender objectSender;

    private final LogEventCompacterFactory logEventCompacterFactory;

    /**
     * @param queueSize        内部队列的长度
     * @param objectSender     对象存储服务的封装
     */
    public KafkaLogAppender(final int queueSize, final String topic, final List<String> bootstrapServers,
                            final ObjectSender objectSender) {
        super(queueSize);
        this.topic = topic;
        this.objectSender = objectSender;
        this.logEventCompacterFactory = new LogEventCompacterFactory();
        // Records carry only a topic and a string value, with no key; gzip compression and one
        // retry apply to every send.
        final Properties option = new Properties();
        option.put("bootstrap.servers", bootstrapServers);
        option.put("retries", 1);
        option.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        option.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        option.put("compression.type", "gzip");
        this.producer = new KafkaProducer<>(option);
    }

    @Override
    protected void doSend(final LogEvent event) {
        // Runs on the event worker thread; when no compacter matches the event's class, the event
        // is sent unchanged.
        final LogEventCompacter eventCompacter = logEventCompacterFactory.getEventCompacter(event.getClass());
        if (eventCompacter != null) {
            eventCompacter.setObjectSender(objectSender);
            eventCompacter.compact(event, KAFKA_MESSAGE_LIMIT_SIZE);
        }

        // send() is asynchronous and its returned future is not awaited, so broker errors do not
        // reach the worker loop.
        producer.send(new ProducerRecord<>(topic, event.toJson()));
    }

    @Override
    protected void doSend(String jsonString) {
        producer.send(new ProducerRecord<>(topic, jsonString));
    }

    /**
     * Sends what the producer still buffers and closes it; Spring calls this when the bean is
     * destroyed.
     */
    public void close() {
        producer.close();
    }
}
