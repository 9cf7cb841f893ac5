/*
 * Supplies fixed container, trace and op-code values, so a layout configured with this class can
 * be told apart from one using the default fetcher. assertUsed then parses a captured record's
 * content and checks that all three fields carry exactly these values.
 */
package com.ai.aif.log4x.appender;

import static org.junit.Assert.assertEquals;

import com.ai.aif.log4x.appender.misc.ExtParamFetcher;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * 测试用：在 layout 的 extParamFetcher 设置里指定的取值类
 */
public class FixedFetcher implements ExtParamFetcher {
    @Override
    public String getContainerId() {
        return "container-1";
    }

    @Override
    public String getTraceId() {
        return "trace-1";
    }

    @Override
    public String getOpCode() {
        return "op-1";
    }

    /** 检查记录的取值来自本类 */
    static void assertUsed(String[] record) throws IOException {
        // record[2] is the content part of a record as split by Records.take. A missing field
        // makes get return null, and the check then fails with a NullPointerException.
        JsonNode json = new ObjectMapper().readTree(record[2]);
        assertEquals("container-1", json.get("containerId").asText());
        assertEquals("trace-1", json.get("traceId").asText());
        assertEquals("op-1", json.get("opCode").asText());
    }
}
