/*
 * Starts one application context with every messaging integration of the starter switched on, and
 * each test drives one client or listener the way its SDK would. Each test then waits through
 * Events for the matching log event and checks its store name, name, message text, ids and trace.
 * @BeforeEach opens a LogContext trace on the test thread, so producer events can be checked to
 * carry that trace id, and @AfterEach clears it. Two tests build and close contexts of their own.
 * One of them puts the static listener fields of MBClient and MCFactory back afterwards, so the
 * shared context's sends keep working.
 */
package com.calnelor.xlog.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.apollo.client.netty.MCFactory;
import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalEventListener;
import com.calnelor.apollo.janus.standalone.sdk.annotation.GlobalMessageEventListener;
import com.calnelor.apollo.janus.standalone.sdk.message.AbsGlobalMessageEventWithResultListener;
import com.calnelor.apollo.janus.standalone.sdk.message.AckTuple;
import com.calnelor.apollo.janus.standalone.sdk.message.IGlobalMessageEventListener;
import com.calnelor.apollo.janus.standalone.sdk.message.MessageSenderUtils;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.janus.message.sdk.RequestMessage;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;
import com.calnelor.phoenix.messagebus.model.MessageBusConsumerInterceptor;
import com.calnelor.phoenix.messagebus.model.ReceivedMessage;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.impl.JanusProducerLogEvent;
import com.calnelor.xlog.core.model.impl.MessageBusConsumerLogEvent;
import com.calnelor.xlog.core.model.impl.MessageBusProducerLogEvent;
import com.calnelor.xlog.core.model.impl.SqsConsumerLogEvent;
import com.calnelor.xlog.core.model.impl.SqsProducerLogEvent;
import com.calnelor.xlog.core.model.impl.StandaloneConsumerLogEvent;
import com.calnelor.xlog.logsender.model.LogSender;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;
import com.calnelor.xplat.aws.SqsData;
import com.calnelor.xplat.aws.spring.annotation.SQSListener;
import com.calnelor.xplat.aws.sqs.SqsService;
import com.calnelor.xplat.aws.sqs.listener.AbsSQSListener;

import java.util.Map;

import net.wicp.tams.common.Result;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Janus MC producer, message bus producer (CGLIB post-processor path, xlog.message-bus.producer.enable) and
 * consumer, SQS producer and consumer and the standalone consumer (both annotations) switched on by their
 * properties in one application context; the message bus bytecode listener path (xlog.message-bus.producer.enabled)
 * in a context of its own, beside the Janus listener, whose bean must not make it back off. MCFactory, MBClient and SqsService are rewritten when the first context starts, so
 * no field, parameter or lambda of this class names them (JUnit reads those before).
 */
@SpringBootTest(classes = MessagingStarterTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "xlog.enabled=true", "xlog.store-name=messaging-test", "xlog.log-sender.mock.enabled=true", "xlog.object-sender.oss.enabled=false",
        "xlog.janus.producer.enabled=true", "xlog.message-bus.producer.enable=true", "xlog.message-bus.consumer.enable=true",
        "xlog.sqs.producer.enabled=true", "xlog.sqs.consumer.enabled=true", "xlog.standalone.consumer.enabled=true",
        "spring.application.name=messaging-app"})
class MessagingStarterTest {

    // Passed to MBClient.getInstance for the bean and compared with the proxied client's URL; the
    // test itself opens no connection to it.
    static final String BUS_URL = "http://127.0.0.1:18080/bus";

    @Autowired
    ApplicationContext context;
    // Rebuilt before each test, so events an earlier test's reader held in its seen list are not
    // visible here; each test therefore matches on ids or names of its own.
    Events events;
    String traceId;

    @BeforeEach
    void start() {
        events = new Events(context);
        // Opens a trace on the test thread before any send, so the producer interceptors find a
        // trace to copy onto their events.
        LogContext.init();
        // Kept so the producer events can be checked to carry the trace that was current when the
        // send ran.
        traceId = LogContext.getTraceId();
    }

    @AfterEach
    void clear() {
        // Ends the trace, so the next test's init starts without the previous trace id.
        LogContext.clear();
    }

    @Test
    void janusSendIsLogged() throws Exception {
        SealedMessage message = new SealedMessage();
        message.getHeader().setRequestName("invoice.issue");
        message.getHeader().setMsgId("janus-1");
        message.getPayload().setObj(Map.of("no", "1"));
        // MCFactory is the rewritten class, so this static send goes through the xlog producer
        // hook before it returns true.
        assertThat(MCFactory.sendMessage(message)).isTrue();

        // Found by the message id set in the header, which the event keeps as its messageId.
        JanusProducerLogEvent event = events.await(JanusProducerLogEvent.class, e -> "janus-1".equals(e.getMessageId()));
        assertThat(event.getStoreName()).isEqualTo("messaging-test");
        // The event name is taken from the header's request name.
        assertThat(event.getName()).isEqualTo("invoice.issue");
        assertThat(event.getTraceId()).isEqualTo(traceId);
        // The Map payload is logged as its JSON text, so {no=1} becomes {"no":"1"}.
        assertThat(event.getMessageText()).isEqualTo("{\"no\":\"1\"}");
        // The message handed back by receiveMessage is the very instance that was sent, not a
        // copy.
        assertThat(MCFactory.receiveMessage("invoice.issue")).isSameAs(message);
    }

    @Test
    void messageBusPubThroughTheProxiedClientBeanIsLogged() throws Exception {
        MBClient client = context.getBean(MBClient.class);
        // the post-processor put a CGLIB subclass in place of the application's client and kept its address
        assertThat(client.getClass()).isNotEqualTo(MBClient.class);
        assertThat(client.getUrl()).isEqualTo(BUS_URL);
        // Publishes with business number b1, which the event is expected to keep as businessNo.
        PubResponse response = client.pub(pubRequest("SELLER-INVOICE-ISSUE", "{\"no\":\"1\"}", "b1"));
        assertThat(response.getSuccess()).isTrue();

        // The id is known only from the response, so the predicate captures it after the publish.
        String messageId = response.getMessageId();
        MessageBusProducerLogEvent event = events.await(MessageBusProducerLogEvent.class, e -> messageId.equals(e.getMessageId()));
        assertThat(event.getStoreName()).isEqualTo("messaging-test");
        assertThat(event.getName()).isEqualTo("SELLER-INVOICE-ISSUE");
        assertThat(event.getBusinessNo()).isEqualTo("b1");
        assertThat(event.getTraceId()).isEqualTo(traceId);
        // The static poll shows that the content reached the bus unchanged after the logging hook
        // ran.
        assertThat(MBClient.poll("SELLER-INVOICE-ISSUE").getRequestMessage().getContent()).isEqualTo("{\"no\":\"1\"}");
    }

    @Test
    void messageBusListenerPathWorksInAContextOfItsOwn() throws Exception {
        // Read before the second context starts, because that context also has the Janus producer
        // enabled and may set its own listener on MCFactory.
        Object janusListener = MCFactory.class.getField("_listener").get(null);
        // The try-with-resources closes this second context before the finally block runs.
        try (ConfigurableApplicationContext own = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).properties(
                "xlog.enabled=true", "xlog.store-name=bus-test", "xlog.log-sender.mock.enabled=true", "xlog.object-sender.oss.enabled=false",
                "xlog.message-bus.producer.enabled=true", "xlog.janus.producer.enabled=true").run()) {
            MBClient client = own.getBean(MBClient.class);
            // The listener path leaves the bean as the plain MBClient class, unlike the CGLIB
            // subclass of the post-processor path in the shared context.
            assertThat(client.getClass()).isEqualTo(MBClient.class);
            PubResponse response = client.pub(pubRequest("SELLER-INVOICE-RED", "{\"no\":2}", "b2"));

            String messageId = response.getMessageId();
            // A reader over this context's own mock appender, since the shared context's appender
            // does not receive these events.
            MessageBusProducerLogEvent event = new Events(own).await(MessageBusProducerLogEvent.class, e -> messageId.equals(e.getMessageId()));
            assertThat(event.getStoreName()).isEqualTo("bus-test");
            assertThat(event.getName()).isEqualTo("SELLER-INVOICE-RED");
            // A numeric JSON value is logged exactly as the content string, {"no":2}.
            assertThat(event.getMessageText()).isEqualTo("{\"no\":2}");
            // The trace opened in start() on this thread also ends up on events from the second
            // context.
            assertThat(event.getTraceId()).isEqualTo(traceId);
        } finally {
            // the listener of the closed context stays on the class otherwise
            MBClient.class.getField("_listener").set(null, null);
            // Puts back the shared context's Janus listener saved before the second context
            // started, so later Janus sends reach the listener of the shared context.
            MCFactory.class.getField("_listener").set(null, janusListener);
        }
    }

    @Test
    void messageBusConsumptionIsLogged() throws Exception {
        // Built by hand with the fields the consumer SDK would fill on a delivered message.
        ReceivedMessage message = new ReceivedMessage();
        message.setPubCode("SELLER-INVOICE-ISSUE");
        message.setMessageId("mb-1");
        message.setContent("{\"a\":1}");
        // The businessNo property is what the event reports as its businessNo.
        message.getProperties().put("businessNo", "b1");
        // the consumer SDK runs each handler through the application's interceptor bean
        assertThat(context.getBean(MessageBusConsumerInterceptor.class).intercept(message, () -> true)).isEqualTo(true);

        // Matched by the message id set on the received message.
        MessageBusConsumerLogEvent event = events.await(MessageBusConsumerLogEvent.class, e -> "mb-1".equals(e.getMessageId()));
        assertThat(event.getStoreName()).isEqualTo("messaging-test");
        assertThat(event.getName()).isEqualTo("SELLER-INVOICE-ISSUE");
        assertThat(event.getMessageText()).isEqualTo("{\"a\":1}");
        assertThat(event.getBusinessNo()).isEqualTo("b1");
        // The handler passed to intercept returned true, and the event records that run as
        // successful.
        assertThat(event.getSuccessful()).isTrue();
    }

    @Test
    void sqsSendAndConsumptionAreLogged() throws Exception {
        // the application's SqsService bean became the static instance the SDK's callers use
        assertThat(SqsService.instance).isSameAs(context.getBean(SqsService.class));
        // The attribute map {tenant=t1} is expected back on the consumer event as JSON.
        Result sent = SqsService.instance.sendStrMsg("orders", "{\"id\":1}", Map.of("tenant", "t1"));
        assertThat(sent.isSuc()).isTrue();

        // The Result's message carries the id of the sent message, which both the producer and the
        // consumer events report.
        String messageId = sent.getMessage();
        SqsProducerLogEvent produced = events.await(SqsProducerLogEvent.class, e -> messageId.equals(e.getMessageId()));
        assertThat(produced.getStoreName()).isEqualTo("messaging-test");
        assertThat(produced.getName()).isEqualTo("orders");
        assertThat(produced.getMessageText()).isEqualTo("{\"id\":1}");
        assertThat(produced.getTraceId()).isEqualTo(traceId);

        // as the SDK does: take the message from the queue and hand it to the listener bean of that queue
        AbsSQSListener listener = context.getBean(AbsSQSListener.class);
        // The consumer logging wraps the listener bean in a Spring AOP proxy instead of replacing
        // the class.
        assertThat(AopUtils.isAopProxy(listener)).isTrue();
        assertThat(listener.getClass().getAnnotation(SQSListener.class).queueName()).isEqualTo("orders");
        // receiveMsg takes the message sent above from the "orders" queue; OrderListener returns
        // true for any non-null data.
        assertThat(listener.cusListener(SqsService.instance.receiveMsg("orders"))).isTrue();

        SqsConsumerLogEvent consumed = events.await(SqsConsumerLogEvent.class, e -> messageId.equals(e.getMessageId()));
        assertThat(consumed.getStoreName()).isEqualTo("messaging-test");
        assertThat(consumed.getName()).isEqualTo("orders");
        assertThat(consumed.getMessageText()).isEqualTo("{\"id\":1}");
        // The send attributes are logged as a JSON object text.
        assertThat(consumed.getMessageProperties()).isEqualTo("{\"tenant\":\"t1\"}");
        assertThat(consumed.getSuccessful()).isTrue();
    }

    @Test
    void sqsBeansProxiedUnderTheEnableNamesKeepTheirStateAndOverrides() throws Exception {
        // Uses the "enable" spellings of the SQS switches and an application whose beans carry
        // their own state and overrides, to show that proxying keeps both.
        try (ConfigurableApplicationContext own = new SpringApplicationBuilder(SqsApp.class).web(WebApplicationType.NONE).properties(
                "xlog.enabled=true", "xlog.enable=true", "xlog.store-name=sqs-test", "xlog.log-sender.mock.enabled=true",
                "xlog.object-sender.oss.enabled=false", "xlog.sqs.producer.enable=true", "xlog.sqs.consumer.enable=true").run()) {
            SqsService sqs = own.getBean(SqsService.class);
            // The "eu" service's override prefixes the queue, so "orders" is sent to "eu-orders",
            // and the receive below reads from that queue.
            String messageId = sqs.sendStrMsg("orders", "{\"id\":2}", Map.of()).getMessage();
            SqsData received = sqs.receiveMsg("eu-orders");
            // The same id on "eu-orders" shows that the subclass override still ran behind the
            // proxy.
            assertThat(received.getMessageId()).isEqualTo(messageId);
            // AcceptingListener returns true only when the queue name equals its accepted field,
            // which the bean method set to "eu-orders", so true shows that the proxied bean kept
            // that field.
            assertThat(own.getBean(AbsSQSListener.class).cusListener(received)).isTrue();

            Events ownEvents = new Events(own);
            // The producer event keeps the queue name the caller passed, "orders", not the
            // "eu-orders" the override sends to.
            assertThat(ownEvents.await(SqsProducerLogEvent.class, e -> messageId.equals(e.getMessageId())).getName()).isEqualTo("orders");
            assertThat(ownEvents.await(SqsConsumerLogEvent.class, e -> messageId.equals(e.getMessageId())).getSuccessful()).isTrue();

            // the post-processor of the same name that nothing registers
            SqsService direct = (SqsService) new com.calnelor.xlog.springboot.autoconfiguration.sqs.XlogSqsProducerBeanPostProcessor(
                    own.getBean(LogSender.class), own.getBean(XlogProperties.class)).postProcessBeforeInitialization(SqsApp.regionSqsService("us"), "sqs");
            // A non-null receive on "us-orders" shows that the processed object still runs the
            // region override.
            direct.sendStrMsg("orders", "{}", Map.of());
            assertThat(direct.receiveMsg("us-orders")).isNotNull();
        }
    }

    @Test
    void standaloneMessagesToListenersOfBothAnnotationsAreLogged() throws Exception {
        MessageSenderUtils sender = context.getBean(MessageSenderUtils.class);
        // The X-Trace-Id header is expected back as the consumer event's parent trace id.
        assertThat(sender.sendMsgWithConfig("invoice-issued", "{\"no\":1}", Map.of("X-Trace-Id", traceId)).isSuccess()).isTrue();
        assertThat(sender.sendMsgWithConfig("invoice-red", "{\"no\":2}", Map.of("X-Trace-Id", traceId)).isSuccess()).isTrue();

        // Standalone events are matched by name, which is the queue name the message was sent to.
        StandaloneConsumerLogEvent issued = events.await(StandaloneConsumerLogEvent.class, e -> "invoice-issued".equals(e.getName()));
        assertThat(issued.getStoreName()).isEqualTo("messaging-test");
        assertThat(issued.getParentTraceId()).isEqualTo(traceId);
        // The source is the sending application's spring.application.name from the test
        // properties.
        assertThat(issued.getSource()).isEqualTo("messaging-app");
        assertThat(issued.getMessageText()).isEqualTo("{\"no\":1}");
        assertThat(issued.getSuccessful()).isTrue();
        StandaloneConsumerLogEvent red = events.await(StandaloneConsumerLogEvent.class, e -> "invoice-red".equals(e.getName()));
        assertThat(red.getParentTraceId()).isEqualTo(traceId);
        assertThat(red.getMessageText()).isEqualTo("{\"no\":2}");
        // the listener's AckTuple status declined it
        assertThat(red.getSuccessful()).isFalse();
    }

    // Wraps the content and business number in a RequestMessage under the given pub code, as both
    // message bus tests publish it.
    static PubRequest pubRequest(String pubCode, String content, String businessNo) {
        RequestMessage message = new RequestMessage();
        message.setBusinessNo(businessNo);
        message.setContent(content);
        return new PubRequest(pubCode, message);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({OrderListener.class, IssuedListener.class, RedListener.class})
    static class App {
        @Bean
        MBClient mbClient() {
            // The application's own client, created at BUS_URL; in the shared context the
            // post-processor swaps it for a CGLIB subclass.
            return MBClient.getInstance(BUS_URL, "token");
        }

        @Bean
        SqsService sqsService() {
            // A plain SqsService; the SQS test checks that this bean becomes SqsService.instance.
            return new SqsService();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class SqsApp {
        @Bean
        SqsService sqsService() {
            return regionSqsService("eu");
        }

        /** Sends to its region's queue. */
        static SqsService regionSqsService(String region) {
            // An anonymous subclass, so a proxy must keep this override for the queue prefix to
            // apply.
            return new SqsService() {
                @Override
                public Result sendStrMsg(String queueName, String msg, Map<String, String> attributes) {
                    return super.sendStrMsg(region + "-" + queueName, msg, attributes);
                }
            };
        }

        @Bean
        AcceptingListener acceptingListener() {
            AcceptingListener listener = new AcceptingListener();
            // State set after construction, which a proxy that lost the target's fields would not
            // have.
            listener.accepted = "eu-orders";
            return listener;
        }
    }

    @SQSListener(queueName = "eu-orders")
    static class AcceptingListener extends AbsSQSListener {
        String accepted;

        @Override
        public Boolean cusListener(SqsData sqsData) {
            // True only for the queue named in accepted.
            return accepted.equals(sqsData.getQueueName());
        }
    }

    @SQSListener(queueName = "orders")
    static class OrderListener extends AbsSQSListener {
        @Override
        public Boolean cusListener(SqsData sqsData) {
            // Accepts any non-null message, so the consumer event is logged as successful.
            return sqsData != null;
        }
    }

    // Uses the GlobalMessageEventListener annotation, one of the two standalone consumer
    // annotations covered.
    @GlobalMessageEventListener(queueName = "invoice-issued")
    static class IssuedListener implements IGlobalMessageEventListener {
        @Override
        public boolean onMessage(String messageId, Map headers, String messageBody, String source) {
            // Always acknowledges, so the event for invoice-issued is successful.
            return true;
        }
    }

    // Uses the GlobalEventListener annotation with a result listener, the second annotation form.
    @GlobalEventListener(queueName = "invoice-red")
    static class RedListener extends AbsGlobalMessageEventWithResultListener {
        @Override
        public AckTuple<Boolean, String> onMessageWithResult(String messageId, Map headers, String messageBody, String source) {
            // A false status in the AckTuple is what marks the invoice-red event as not
            // successful.
            return new AckTuple<>(false, "declined");
        }
    }
}
