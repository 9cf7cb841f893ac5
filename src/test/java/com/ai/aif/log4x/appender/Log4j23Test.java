package com.ai.aif.log4x.appender;

import static org.junit.Assert.assertTrue;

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
        ThreadContext.clearMap();
    }

    @Test
    public void jsonLayoutGivesJsonRecordsFromError() throws Exception {
        Log4j2Test.assertErrorOnly(records, "log4j23");
    }

    @Test
    public void kafkaLoggersGiveNoRecord() {
        LogManager.getLogger("org.apache.kafka.clients.NetworkClient").error("skipped");
        LogManager.getLogger("kafka.server.KafkaServer").error("skipped");
        assertTrue(records.take().isEmpty());
    }
}
