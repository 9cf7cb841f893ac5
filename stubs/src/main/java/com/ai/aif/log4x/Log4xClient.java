/*
 * Stand-in for the Log4x client library's client: keeps a trace per thread and, in place of the
 * transport to the log collector, prints each record on standard output as one line:
 * msgType, a tab, msgTime, a tab, content.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Trace;

import java.util.UUID;

public class Log4xClient {
    private final ThreadLocal<Trace> traces = new ThreadLocal<Trace>();

    public Trace getCurrentTrace() {
        Trace trace = traces.get();
        if (trace == null) {
            trace = new Trace(UUID.randomUUID().toString().replace("-", ""));
            traces.set(trace);
        }
        return trace;
    }

    public String getTraceId() {
        return getCurrentTrace().getTraceId();
    }

    public void writeLog(Log log) {
        System.out.println(log.getMsgType() + '\t' + log.getMsgTime() + '\t' + log.getContent());
    }
}
