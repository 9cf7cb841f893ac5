/*
 * Checks the logback appender configured by the XML file. It covers JSON and escaped-text records
 * captured from stdout, no records for Kafka loggers, date formatting in the JSON layout under
 * many threads, and property lookup with a default.
 */
package com.ai.aif.log4x.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.appender.logback.Log4xAppender;
import com.ai.aif.log4x.appender.logback.Log4xJsonLayout;
import com.ai.aif.log4x.appender.logback.LogbackPropertyUtil;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;

import java.io.StringWriter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * logback：由 classpath 上的 logback-test.xml 配置
 */
public class LogbackTest {
    @Rule
    public Records records = new Records();

    @Test
    public void jsonLayoutGivesJsonRecords() throws Exception {
        Logger logger = LoggerFactory.getLogger(LogbackTest.class);
        logger.info("hello\tone");
        logger.error("boom", new IllegalStateException("bad state"));
        List<String[]> out = records.take();
        assertEquals(2, out.size());
        // In the JSON layout the tab stays a real tab in the message once the JSON is parsed. The
        // text layout, by contrast, writes it as \t.
        Records.json(out.get(0), "INFO", LogbackTest.class.getName(), "hello\tone");
        JsonNode error = Records.json(out.get(1), "ERROR", LogbackTest.class.getName(), "boom");
        assertEquals("java.lang.IllegalStateException", error.get("thrown_name").asText());
        assertEquals("bad state", error.get("thrown_msg").asText());
    }

    @Test
    public void jsonLayoutDatesStayRightUnderThreads() throws Exception {
        // The appender is looked up on the root logger by name and must be a Log4xAppender; its
        // encoder's layout is then called directly.
        Log4xAppender appender = (Log4xAppender) ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).getAppender("log4x");
        Log4xJsonLayout layout = (Log4xJsonLayout) appender.getEncoder().getLayout();
        // An empty caller-data array stands for an event without location. The expected date has
        // whole seconds only, unlike in the log4j2 layouts.
        Records.assertDatesUnderThreads(time -> layout.toJson(new StringWriter(), "dates", time, "ERROR", "t", new StackTraceElement[0], "m", null).toString(),
                "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    public void patternLayoutGivesEscapedTextRecord() {
        LoggerFactory.getLogger("text").warn("plain\ttext\nnext");
        List<String[]> out = records.take();
        assertEquals(1, out.size());
        // The trailing \n is a line end written after the message, escaped with the rest.
        Records.text(out.get(0), "plain\\ttext\\nnext\\n");
    }

    @Test
    public void kafkaLoggersGiveNoRecord() {
        LoggerFactory.getLogger("org.apache.kafka.clients.NetworkClient").error("skipped");
        LoggerFactory.getLogger("kafka.server.KafkaServer").error("skipped");
        assertTrue(records.take().isEmpty());
    }

    @Test
    public void propertyFromLogbackPropertiesElseDefault() {
        assertEquals("from-file", LogbackPropertyUtil.getProperty("log4x.sample", "none"));
        // A key absent from the properties gives back the default argument.
        assertEquals("none", LogbackPropertyUtil.getProperty("log4x.missing", "none"));
    }
}
