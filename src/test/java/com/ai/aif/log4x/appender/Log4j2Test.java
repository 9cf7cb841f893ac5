package com.ai.aif.log4x.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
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
        logger.warn("below the accept level");
        logger.error("boom", new IllegalStateException("bad state"));
        List<String[]> out = records.take();
        assertEquals(1, out.size());
        JsonNode error = Records.json(out.get(0), "ERROR", loggerName, "boom");
        assertEquals("u1", error.get("mdc").get("user").asText());
        assertEquals("java.lang.IllegalStateException", error.get("thrown_name").asText());
        assertEquals("bad state", error.get("thrown_msg").asText());
        assertTrue(error.get("stack").asText().startsWith("java.lang.IllegalStateException: bad state"));
    }

    @Test
    public void jsonLayoutGivesJsonRecordsFromError() throws Exception {
        assertErrorOnly(records, "log4j2");
    }

    @Test
    public void appenderWithoutLayoutGivesTextRecord() {
        LogManager.getLogger("plain").info("one\ttwo\nthree");
        List<String[]> out = records.take();
        assertEquals(1, out.size());
        Records.text(out.get(0), "one\\ttwo\\nthree");
    }

    @Test
    public void extParamFetcherAttributeNamesTheClassOrFallsBack() throws Exception {
        LogManager.getLogger("fetcher").error("fixed");
        LogManager.getLogger("unknown").error("default");
        List<String[]> out = records.take();
        FixedFetcher.assertUsed(out.get(0));
        Records.json(out.get(1), "ERROR", "unknown", "default");
    }

    @Test
    public void kafkaLoggersGiveNoRecord() {
        LogManager.getLogger("org.apache.kafka.clients.NetworkClient").error("skipped");
        LogManager.getLogger("kafka.server.KafkaServer").error("skipped");
        assertTrue(records.take().isEmpty());
    }
}
