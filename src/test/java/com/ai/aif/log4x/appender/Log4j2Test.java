/*
 * Checks the plugin for log4j2 2.7 and later through loggers configured by the XML file, and holds
 * helpers that Log4j23Test reuses for the 2.3 plugin. Each test logs, reads the captured stdout
 * records through the Records rule, and checks either the JSON fields or the escaped text.
 * layoutOf reaches into the running configuration so a layout can be called directly.
 */
package com.ai.aif.log4x.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.appender.log4j2.Log4xJsonLayout;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * log4j2 2.7+ 的插件：由 classpath 上的 log4j2-test.xml 配置（2.3 的插件见 Log4j23Test）
 */
public class Log4j2Test {
    @Rule
    public Records records = new Records();

    @After
    public void clearContext() {
        ThreadContext.clearMap();
    }

    /** JSON 布局只收 ERROR：MDC 与异常字段齐全；2.3 的插件也用（Log4j23Test） */
    static void assertErrorOnly(Records records, String loggerName) throws Exception {
        Logger logger = LogManager.getLogger(loggerName);
        ThreadContext.put("user", "u1");
        // WARN lies below the ERROR level the JSON appender accepts, so exactly one record is
        // expected.
        logger.warn("below the accept level");
        // The log call sits in Log4j2Test.java even when Log4j23Test calls this helper, which
        // keeps passing the location check in Records.json that looks for "Test.java:".
        logger.error("boom", new IllegalStateException("bad state"));
        List<String[]> out = records.take();
        assertEquals(1, out.size());
        JsonNode error = Records.json(out.get(0), "ERROR", loggerName, "boom");
        assertEquals("u1", error.get("mdc").get("user").asText());
        assertEquals("java.lang.IllegalStateException", error.get("thrown_name").asText());
        assertEquals("bad state", error.get("thrown_msg").asText());
        assertTrue(error.get("stack").asText().startsWith("java.lang.IllegalStateException: bad state"));
    }

    /** 不带位置信息的事件（logger 的 includeLocation="false"）照常写出，location 为 null；2.3 的插件也用 */
    static void assertWithoutLocation(Records records) throws Exception {
        LogManager.getLogger("noLocation").error("no location");
        List<String[]> out = records.take();
        assertEquals(1, out.size());
        // The raw content serves as the failure message, so a bad record is shown. isNull holds
        // only for an explicit JSON null; a missing field would make get return null and throw
        // instead.
        assertTrue(out.get(0)[2], new ObjectMapper().readTree(out.get(0)[2]).get("location").isNull());
    }

    /** 由配置中按名取出的 appender 的布局 */
    static Object layoutOf(String appenderName) {
        // getContext(false) is cast to the core LoggerContext to reach the configuration. An
        // appender name that is not configured gives null from get and a NullPointerException on
        // getLayout.
        return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getAppenders().get(appenderName).getLayout();
    }

    @Test
    public void jsonLayoutGivesJsonRecordsFromError() throws Exception {
        assertErrorOnly(records, "log4j2");
    }

    @Test
    public void jsonLayoutWritesEventsWithoutLocation() throws Exception {
        assertWithoutLocation(records);
    }

    @Test
    public void jsonLayoutDatesStayRightUnderThreads() throws Exception {
        Log4xJsonLayout layout = (Log4xJsonLayout) layoutOf("log4x");
        StackTraceElement source = new StackTraceElement("Dates", "run", "Dates.java", 1);
        // Only the timestamp varies between calls, and the expected pattern keeps milliseconds.
        Records.assertDatesUnderThreads(time -> layout.toJson(new StringWriter(), "dates", time, "ERROR", "t", source, "m", null).toString(),
                "yyyy-MM-dd HH:mm:ss.SSS");
    }

    @Test
    public void appenderWithoutLayoutGivesTextRecord() {
        LogManager.getLogger("plain").info("one\ttwo\nthree");
        List<String[]> out = records.take();
        assertEquals(1, out.size());
        // Unlike the log4j 1.2 and logback text records, this one has no trailing escaped \n.
        Records.text(out.get(0), "one\\ttwo\\nthree");
    }

    @Test
    public void extParamFetcherAttributeNamesTheClassOrFallsBack() throws Exception {
        LogManager.getLogger("fetcher").error("fixed");
        LogManager.getLogger("unknown").error("default");
        List<String[]> out = records.take();
        FixedFetcher.assertUsed(out.get(0));
        // The fallback record still passes the common checks, so its traceId is the client's
        // current trace id.
        Records.json(out.get(1), "ERROR", "unknown", "default");
    }

    @Test
    public void kafkaLoggersGiveNoRecord() {
        LogManager.getLogger("org.apache.kafka.clients.NetworkClient").error("skipped");
        LogManager.getLogger("kafka.server.KafkaServer").error("skipped");
        // Both loggers log at ERROR, the level the appenders accept, yet no record appears.
        assertTrue(records.take().isEmpty());
    }
}
