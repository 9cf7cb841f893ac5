/*
 * JUnit rule that redirects System.out into a buffer for each test and turns the captured lines
 * into records. It also holds checks shared by every framework test: the common fields of a JSON
 * record, the prefix of a text record, and a date check that formats through one layout from eight
 * threads at once.
 */
package com.ai.aif.log4x.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.util.RuntimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.rules.ExternalResource;

/**
 * 测试用：截获 Log4x 客户端打印到标准输出的记录（msgType、msgTime、content 以 tab 分隔）
 */
public class Records extends ExternalResource {
    /**
     * Holds everything written to System.out since the last take, or since the rule started.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        // The previous stream is kept so that after can put it back, even when the test fails.
        original = System.out;
        // Autoflush makes each println land in the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    /** 每条记录为 {msgType, msgTime, content}；日志框架自身的状态输出不算 */
    public List<String[]> take() {
        List<String[]> records = new ArrayList<String[]>();
        for (String line : out.toString().split("\\r?\\n")) {
            // A record line is a word, a tab, a run of digits, a tab and the content. Other lines,
            // such as a framework's own status messages, are skipped. The split limit of 3 keeps
            // tabs inside the content, so "jsonlog\t17\t{"a":"x\ty"}" still gives three parts.
            if (line.matches("\\w+\t\\d+\t.*")) {
                records.add(line.split("\t", 3));
            }
        }
        // Clearing the buffer means the next take sees only output written after this call.
        out.reset();
        return records;
    }

    /** 检查 JSON 记录的公共字段，返回解析后的 JSON */
    public static JsonNode json(String[] record, String level, String logger, String message) throws IOException {
        assertEquals("jsonlog", record[0]);
        JsonNode json = new ObjectMapper().readTree(record[2]);
        // The JSON time must equal the msgTime from the record line.
        assertEquals(record[1], json.get("time").asText());
        assertEquals(RuntimeUtils.getHostIp(), json.get("hostName").asText());
        assertEquals("app-1", json.get("appName").asText());
        assertEquals(RuntimeUtils.getPid(), json.get("procId").asInt());
        assertEquals("SYS1", json.get("sysCode").asText());
        assertEquals(Log4xManager.client().getTraceId(), json.get("traceId").asText());
        assertEquals(level, json.get("level").asText());
        assertEquals(Thread.currentThread().getName(), json.get("thread").asText());
        assertEquals(logger, json.get("name").asText());
        // The location must name a file ending in Test.java, so the logging call has to sit in a
        // test class. The location text doubles as the failure message.
        assertTrue(json.get("location").asText(), json.get("location").asText().contains("Test.java:"));
        assertEquals(message, json.get("message").asText());
        return json;
    }

    /** 检查文本记录：主机地址、服务名、trace id 各跟一个空格，再是转义后的文本 */
    public static void text(String[] record, String escaped) {
        assertEquals("log", record[0]);
        assertEquals(RuntimeUtils.getHostIp() + " app-1 " + Log4xManager.client().getTraceId() + " " + escaped, record[2]);
    }

    /** 由时间戳得到一条 JSON 记录的布局调用 */
    public interface JsonAt {
        String json(long time) throws IOException;
    }

    /** 多个线程同时经同一布局写 JSON：每条的 date 都与其 time 相符 */
    public static void assertDatesUnderThreads(final JsonAt layout, final String pattern) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Void>> results = new ArrayList<Future<Void>>();
        for (int i = 0; i < 8; i++) {
            results.add(pool.submit(() -> {
                // Each thread has its own SimpleDateFormat for the expected text, since one
                // instance must not be shared across threads.
                SimpleDateFormat expected = new SimpleDateFormat(pattern);
                ObjectMapper mapper = new ObjectMapper();
                for (int j = 0; j < 2000; j++) {
                    // A random millisecond time from zero up to, but not including, the given
                    // bound.
                    long time = ThreadLocalRandom.current().nextLong(4102444800000L);
                    JsonNode json = mapper.readTree(layout.json(time));
                    // The expected text is in the JVM's default time zone with the same pattern,
                    // so a date taken from another thread's call shows up as a mismatch.
                    assertEquals(expected.format(new Date(time)), json.get("date").asText());
                }
                return null;
            }));
        }
        try {
            for (Future<Void> result : results) {
                // get rethrows a worker's assertion failure wrapped in an ExecutionException, so a
                // failure in any thread fails the test.
                result.get();
            }
        } finally {
            // The pool is shut down even when a result throws.
            pool.shutdown();
        }
    }
}
