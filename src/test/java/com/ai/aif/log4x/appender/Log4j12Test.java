/*
 * Drives log4j 1.2 loggers whose appenders come from the properties file, and checks the records
 * that reach standard output through the Records rule. It covers JSON records at INFO and above
 * with MDC and exception fields, escaped text from another layout, and a configured or fallback
 * fetcher. It also checks that Kafka loggers give no records and that an appender with no layout
 * reports an error.
 */
package com.ai.aif.log4x.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.Rule;
import org.junit.Test;

/**
 * log4j 1.2：由 classpath 上的 log4j.properties 配置
 */
public class Log4j12Test {
    @Rule
    public Records records = new Records();

    @Test
    public void jsonLayoutGivesJsonRecordsFromAcceptLevel() throws Exception {
        Logger logger = Logger.getLogger(Log4j12Test.class);
        MDC.put("user", "u1");
        // The MDC entry is removed in finally so it cannot leak into later tests on the same
        // thread.
        try {
            logger.debug("dropped");
            logger.info("hello");
            logger.error("boom", new IllegalStateException("bad state"));
        } finally {
            MDC.remove("user");
        }
        List<String[]> out = records.take();
        // Only two records come back, because the DEBUG call lies below the accepted level and
        // produces none.
        assertEquals(2, out.size());
        JsonNode info = Records.json(out.get(0), "INFO", Log4j12Test.class.getName(), "hello");
        assertEquals("u1", info.get("mdc").get("user").asText());
        // With no opCode in the current trace, the default fetcher yields an empty string.
        assertEquals("", info.get("opCode").asText());
        JsonNode error = Records.json(out.get(1), "ERROR", Log4j12Test.class.getName(), "boom");
        assertEquals("java.lang.IllegalStateException", error.get("thrown_name").asText());
        assertEquals("bad state", error.get("thrown_msg").asText());
        assertTrue(error.get("stack").asText().startsWith("java.lang.IllegalStateException: bad state"));
    }

    @Test
    public void otherLayoutGivesEscapedTextRecord() {
        Logger.getLogger("text").info("one\ttwo\r\nthree");
        List<String[]> out = records.take();
        assertEquals(1, out.size());
        // The CR LF pair becomes a single escaped \n. The trailing \n is a line end written after
        // the message, since the message has none, and it is escaped like the rest.
        Records.text(out.get(0), "one\\ttwo\\nthree\\n");
    }

    @Test
    public void extParamFetcherSettingNamesTheClassOrFallsBack() throws Exception {
        Logger.getLogger("fetcher").info("fixed");
        Logger.getLogger("unknown").info("default");
        List<String[]> out = records.take();
        // Records come back in logging order, so index 0 is the one from the fetcher logger.
        FixedFetcher.assertUsed(out.get(0));
        // The fallback record must still pass the common checks, including a traceId equal to the
        // client's current trace id.
        Records.json(out.get(1), "INFO", "unknown", "default");
    }

    @Test
    public void kafkaLoggersGiveNoRecord() {
        Logger.getLogger("org.apache.kafka.clients.NetworkClient").error("skipped");
        Logger.getLogger("kafka.server.KafkaServer").error("skipped");
        // Both names are logged at ERROR, so the absence of records is not caused by a level cut.
        assertTrue(records.take().isEmpty());
    }

    @Test
    public void appenderWithoutLayoutReportsThroughErrorHandler() {
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // The capture stream flushes on each write, so the report is in the buffer before
        // System.err is restored in finally.
        System.setErr(new PrintStream(errors, true));
        try {
            Logger.getLogger("nolayout").info("lost");
        } finally {
            System.setErr(err);
        }
        assertTrue(records.take().isEmpty());
        assertTrue(errors.toString().contains("No layout set for the appender named [nolayout]"));
    }
}
