/*
 * Posts a plain text message to the standalone send endpoint, then polls the mock appender up to
 * the first standalone consumer event. It checks that event against the response's message id, the
 * sent text, the business number inside its properties and its success flag. Console output
 * captured during the test must also contain the text.
 */
package com.calnelor.xlog.test.standalone;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.xlog.core.model.LogEvent;
import com.calnelor.xlog.core.model.impl.StandaloneConsumerLogEvent;
import com.calnelor.xlog.logsender.model.LogAppender;
import com.calnelor.xlog.logsender.model.impl.MockLogAppender;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class StandaloneApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LogAppender logAppender;

    @Test
    void sentMessageReachesListenerAndIsRecorded(CapturedOutput output) throws InterruptedException {
        JSONObject response = JSON.parseObject(rest.postForObject("/standalone/send", "hello-015", String.class));
        assertThat(response.getBoolean("success")).isTrue();

        StandaloneConsumerLogEvent event = null;
        // The ternary leaves event null for other kinds, so the loop keeps polling past them. A
        // null poll ends the loop, and the isNotNull check then fails.
        for (LogEvent e; event == null && (e = ((MockLogAppender) logAppender).poll()) != null; ) {
            event = e instanceof StandaloneConsumerLogEvent s ? s : null;
        }
        assertThat(event).isNotNull();
        assertThat(event.getName()).isEqualTo("SELLER-INVOICE-ISSUE");
        assertThat(event.getMessageId()).isEqualTo(response.getString("messageId"));
        assertThat(event.getMessageText()).isEqualTo("hello-015");
        assertThat(event.getMessageProperties()).contains("test-businessNo");
        assertThat(event.getSuccessful()).isTrue();
        // The output check covers everything printed while the test ran, not only listener lines.
        assertThat(output).contains("hello-015");
    }
}
