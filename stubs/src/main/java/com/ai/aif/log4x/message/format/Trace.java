/*
 * Stand-in for the Log4x client library's trace: its id and its own map of extra data.
 */
package com.ai.aif.log4x.message.format;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String traceId;
    private final Map<String, Object> extMap = new HashMap<String, Object>();

    public Trace(String traceId) {
        this.traceId = traceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public String getData(String key, String defaultValue) {
        Object value = extMap.get(key);
        return value != null ? String.valueOf(value) : defaultValue;
    }
}
