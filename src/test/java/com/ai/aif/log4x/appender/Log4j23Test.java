/*
 * Runs the shared log4j2 checks against the plugin built for log4j 2.3, using the logger log4j23
 * and the appender log4x23 from its own configuration. It also checks that this layout formats
 * dates correctly when many threads share it.
 */
package com.ai.aif.log4x.appender;

import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.appender.log4j2_3.Log4xJsonLayout;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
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
        // assertErrorOnly puts user into the ThreadContext without removing it, so the map is
        // cleared here after every test.
        ThreadContext.clearMap();
    }

    @Test
    public void jsonLayoutGivesJsonRecordsFromError() throws Exception {
        Log4j2Test.assertErrorOnly(records, "log4j23");
    }

    @Test
    public void jsonLayoutWritesEventsWithoutLocation() throws Exception {
        Log4j2Test.assertWithoutLocation(records);
    }

    @Test
    public void jsonLayoutDatesStayRightUnderThreads() throws Exception {
        Log4xJsonLayout layout = (Log4xJsonLayout) Log4j2Test.layoutOf("log4x23");
        StackTraceElement source = new StackTraceElement("Dates", "run", "Dates.java", 1);
        // Calls the layout directly with a fixed logger, level, thread, source and message, so
        // only the timestamp varies between calls. The expected date keeps milliseconds.
        Records.assertDatesUnderThreads(time -> layout.toJson(new StringWriter(), "dates", time, "ERROR", "t", source, "m", null).toString(),
                "yyyy-MM-dd HH:mm:ss.SSS");
    }

    @Test
    public void kafkaLoggersGiveNoRecord() {
        LogManager.getLogger("org.apache.kafka.clients.NetworkClient").error("skipped");
        LogManager.getLogger("kafka.server.KafkaServer").error("skipped");
        assertTrue(records.take().isEmpty());
    }
}
