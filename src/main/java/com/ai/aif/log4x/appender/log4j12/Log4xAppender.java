package com.ai.aif.log4x.appender.log4j12;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.appender.util.StringEscaper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 日志的 Appender，该 Appender 将日志交给 Log4xClient 写出
 *
 */
public class Log4xAppender extends AppenderSkeleton {

  private final Log4xClient client;

  public Log4xAppender() {
    super();
    client = Log4xManager.client();
  }

  /**
   * This method is called by the {@link AppenderSkeleton#doAppend} method.
   * <p/>
   * <p>Formats the event with this appender's layout and writes it through the
   * Log4x client. Events from Kafka loggers are skipped to avoid recursive logging.
   */
  protected void append(LoggingEvent event) {
    if (!checkEntryConditions()) {
      return;
    }
    // This is a plain prefix match with no dot, so any logger name starting with "kafka" is
    // skipped as well.
    if (!event.getLoggerName().startsWith("org.apache.kafka")
        && !event.getLoggerName().startsWith("kafka")) {
      String content = this.layout.format(event);

      // Log4xJsonLayout returns "" for events below its accept level and when serialisation fails,
      // so those events are dropped here without any output.
      if (Strings.isBlank(content)) {
        return;
      }

      Log log = new Log();
      // JSON and syslog content is passed on unchanged. Every other layout gets a prefix and is
      // escaped.
      if (Log4xJsonLayout.CONTENT_TYPE.equals(this.layout.getContentType())) {
        log.setMsgType("jsonlog");
        log.setContent(content);
      } else if ("application/syslog".equals(this.layout.getContentType())) {
        log.setMsgType("syslog");
        log.setContent(content);
      } else {
        log.setMsgType("log");
        StringBuilder buf = new StringBuilder();
        buf.append(RuntimeUtils.getHostIp()).append(' ');
        buf.append(RuntimeUtils.getCurrServerName()).append(' ');
        buf.append(Log4xManager.client().getTraceId()).append(' ');
        buf.append(content);
        log.setContent(StringEscaper.escapeTabs(StringEscaper.escapeNewlines(buf.toString())));
      }
      // The message time is the event's own timestamp, not the time of this write.
      log.setMsgTime(event.getTimeStamp());
      client.writeLog(log);
    } else {
      LogLog.debug("Recursive logging from [" + event.getLoggerName()
          + "] for appender [" + getName() + "].");
    }
  }

  /*
   * Checks that the appender is still open and has a layout set.
   */
  protected boolean checkEntryConditions() {
    if (this.closed) {
      LogLog.warn("Not allowed to write to a closed appender.");
      return false;
    }

    if (this.layout == null) {
      // A missing layout goes to the errorHandler, while a closed appender only logs a warning
      // through LogLog.
      errorHandler.error("No layout set for the appender named [" + name
          + "].");
      return false;
    }

    return true;
  }

  /**
   * Nothing to release here.
   */
  @Override
  public void close() {
  }

  /**
   * Returning true makes log4j configurators expect a layout, but append still checks for null.
   */
  public boolean requiresLayout() {
    return true;
  }
}
