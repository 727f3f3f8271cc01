/*
 * Sends one message through each of two endpoints and a third directly with the injected sender
 * under the queue name taxware-echo. It then takes standalone consumer events from the mock
 * appender in arrival order. The first must be the issue message "first" and the second the echo,
 * so no consumer event for the send2 message may be polled before the echo. Captured output must
 * show both listener methods printing their texts.
 */
package com.calnelor.xlog.test.standalone;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.calnelor.apollo.janus.standalone.sdk.message.MessageSenderUtils;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.StandaloneConsumerLogEvent;
import com.calnelor.xlog.logsender.model.LogAppender;
import com.calnelor.xlog.logsender.model.impl.MockLogAppender;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class Standalone2ApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LogAppender logAppender;

    @Autowired
    private MessageSenderUtils messageSenderUtils;

    @Test
    void bothListenersConsumeAndAreRecorded(CapturedOutput output) throws InterruptedException {
        assertThat(JSON.parseObject(rest.postForObject("/standalone/send1", "first", String.class)).getBoolean("success")).isTrue();
        assertThat(JSON.parseObject(rest.postForObject("/standalone/send2", "second", String.class)).getBoolean("success")).isTrue();
        // Another service sends on the queue that StandaloneTestListener2 names.
        String echoId = messageSenderUtils.sendMsgWithConfig("taxware-echo", "echo", Map.of("businessNo", "b-1")).getMessageId();

        // next is called twice in declaration order, so issue is the first consumer event polled
        // and echo the second.
        StandaloneConsumerLogEvent issue = next(), echo = next();
        assertThat(issue.getName()).isEqualTo("SELLER-INVOICE-ISSUE");
        assertThat(issue.getMessageText()).isEqualTo("first");
        assertThat(echo.getName()).isEqualTo("taxware-echo");
        // Matches the id returned by sendMsgWithConfig, tying the consumed event to that direct
        // send.
        assertThat(echo.getMessageId()).isEqualTo(echoId);
        assertThat(echo.getSuccessful()).isTrue();
        assertThat(output).contains("onMessage: first", "onMessageWithResult: echo");
    }

    /**
     * Skips events of other kinds, which are consumed and lost, and returns null once poll runs
     * dry.
     */
    private StandaloneConsumerLogEvent next() throws InterruptedException {
        for (LogEvent e; (e = ((MockLogAppender) logAppender).poll()) != null; ) {
            if (e instanceof StandaloneConsumerLogEvent s) {
                return s;
            }
        }
        return null;
    }
}
