/*
 * Checks where the default fetcher takes its values from. The container id comes from the current
 * trace's extra data, then from the docker.container.id system property, and is otherwise null.
 * The op code comes from the trace data and is otherwise an empty string.
 */
package com.ai.aif.log4x.appender.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.log4x.Log4xManager;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class DefaultExtParamFetcherTest {
    /**
     * The extra-data map of the trace current on the thread that builds this test instance; tests
     * put values into it directly.
     */
    private final Map<String, Object> extMap = Log4xManager.client().getCurrentTrace().getExtMap();
    private final DefaultExtParamFetcher fetcher = new DefaultExtParamFetcher();

    @After
    public void clear() {
        // The trace data and the system property both outlive a test, so both are reset after each
        // one.
        extMap.clear();
        System.clearProperty("docker.container.id");
    }

    @Test
    public void containerIdFromTraceThenSystemPropertyElseNone() {
        assertNull(fetcher.getContainerId());
        System.setProperty("docker.container.id", "docker-1");
        assertEquals("docker-1", fetcher.getContainerId());
        extMap.put("containerId", "trace-container");
        // A trace value wins over the system property, which is still set at this point.
        assertEquals("trace-container", fetcher.getContainerId());
    }

    @Test
    public void opCodeFromTraceDataElseEmpty() {
        assertEquals("", fetcher.getOpCode());
        extMap.put("opCode", "op-2");
        assertEquals("op-2", fetcher.getOpCode());
    }
}
