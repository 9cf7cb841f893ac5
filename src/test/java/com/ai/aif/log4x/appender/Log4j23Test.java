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
 * log4j 2.3 的插件：在 log4j 2.3 上运行，由 log4j2_3-test.xml 配置（见 pom.xml 中 surefire 的 log4j2_3 执行）
 */
public class Log4j23Test {
    @Rule
    public Records records = new Records();

    @After
    public void clearContext() {
        ThreadContext.clearMap();
    }

    @Test
    public void jsonLayoutGivesJsonRecordsFromError() throws Exception {
        Logger logger = LogManager.getLogger("log4j23");
        ThreadContext.put("user", "u1");
        logger.warn("below the accept level");
        logger.error("boom", new IllegalStateException("bad state"));
        List<String[]> out = records.take();
        assertEquals(1, out.size());
        JsonNode error = Records.json(out.get(0), "ERROR", "log4j23", "boom");
        assertEquals("u1", error.get("mdc").get("user").asText());
        assertEquals("java.lang.IllegalStateException", error.get("thrown_name").asText());
        assertEquals("bad state", error.get("thrown_msg").asText());
        assertTrue(error.get("stack").asText().startsWith("java.lang.IllegalStateException: bad state"));
    }

    @Test
    public void kafkaLoggersGiveNoRecord() {
        LogManager.getLogger("org.apache.kafka.clients.NetworkClient").error("skipped");
        LogManager.getLogger("kafka.server.KafkaServer").error("skipped");
        assertTrue(records.take().isEmpty());
    }
}
