/*
 * Supplies container id, trace id and operation code for log output, each read from the current
 * trace of the Log4xManager client.
 */
package com.ai.aif.log4x.appender.misc;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.util.Strings;

public class DefaultExtParamFetcher implements ExtParamFetcher {
    @Override
    public String getContainerId() {
        Trace trace = Log4xManager.client().getCurrentTrace();
        // An ext-map containerId overrides the docker.container.id system property; the entry must
        // be a String or the cast throws.
        if (trace.getExtMap().get("containerId") != null) {
            return (String)trace.getExtMap().get("containerId");
        } else {
            return System.getProperty("docker.container.id");
        }
    }

    @Override
    public String getTraceId() {
        return Log4xManager.client().getTraceId();
    }

    @Override
    public String getOpCode() {
        Trace trace = Log4xManager.client().getCurrentTrace();
        String opCode = trace.getData("opCode","");
        // A blank opCode is returned as an empty string.
        return Strings.isNotBlank(opCode) ? opCode : "";
    }
}
