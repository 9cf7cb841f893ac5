/*
 * Contract for the extra per-log fields: container, trace and operation ids.
 */
package com.ai.aif.log4x.appender.misc;

public interface ExtParamFetcher {
    String getContainerId();
    String getTraceId();

    String getOpCode();
}
