/*
 * Turns a logback event into text by handing it to the layout that the inherited encoder holds.
 */
package com.ai.aif.log4x.appender.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

/**
 * 把日志事件交给 layout 格式化，供 Log4xAppender 使用
 *
 */
public class Log4xEncoder extends LayoutWrappingEncoder<ILoggingEvent> {

    /**
     * Returns a String rather than bytes, and needs a layout set beforehand.
     */
    public String doEncode(ILoggingEvent event) {
        return getLayout().doLayout(event);
    }
}
