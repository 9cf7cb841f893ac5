/*
 * Logback appender that encodes each event with its Log4xEncoder and sends the result as a Log
 * message through the Log4xClient taken at construction. The encoder is injected through
 * setEncoder from configuration and must be set before events arrive, because append dereferences
 * it. The content type of the encoder's layout decides whether the text is forwarded as jsonlog or
 * wrapped as a single-line log record.
 */
package com.ai.aif.log4x.appender.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.appender.util.StringEscaper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.util.RuntimeUtils;

/**
 * It extends the unsynchronized base, so append may run on several threads at once without a lock.
 */
public class Log4xAppender extends UnsynchronizedAppenderBase<ILoggingEvent> { 
    private final Log4xClient client;

    private Log4xEncoder encoder;

    public Log4xAppender() {
        this.client = Log4xManager.client();
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    protected void append(ILoggingEvent event) {
        // 排除kafka包过滤
        if (event.getLoggerName().startsWith("org.apache.kafka") || event.getLoggerName().startsWith("kafka")) {
            // Events from kafka loggers are dropped before encoding.
            return;
        }

        String message = encoder.doEncode(event);

        Log log = new Log();
        Layout layout = getEncoder().getLayout();
        // JSON格式不做任何处理
        if (Log4xJsonLayout.CONTENT_TYPE.equals(layout.getContentType())) {
            log.setMsgType("jsonlog");
            log.setContent(message);
        } else {
            log.setMsgType("log");
            // FIXME 其他类型的格式转为TXT格式处理
            StringBuilder buf = new StringBuilder();
            buf.append(RuntimeUtils.getHostIp()).append(' ');
            buf.append(RuntimeUtils.getCurrServerName()).append(' ');
            buf.append(Log4xManager.client().getTraceId()).append(' ');
            buf.append(message);
            log.setContent(StringEscaper.escapeTabs(StringEscaper.escapeNewlines(buf.toString())));
        }
        log.setMsgTime(event.getTimeStamp());

        client.writeLog(log);
    }

    public Log4xEncoder getEncoder() {
        return encoder;
    }

    public void setEncoder(Log4xEncoder encoder) {
        this.encoder = encoder;
    }

}
