/*
 * Forwards log4j2 events to the Log4x client as Log records. append drops events from Kafka
 * loggers and turns the event into UTF-8 text through the configured layout, or the bare formatted
 * message when there is none. It then picks the record type from the layout's content type. Blank
 * text is discarded, so a JSON layout that filters an event by level sends nothing.
 */
package com.ai.aif.log4x.appender.log4j2;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.appender.util.StringEscaper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.util.Charsets;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.apache.logging.log4j.core.layout.SerializedLayout;
import org.apache.logging.log4j.core.util.StringEncoder;

@Plugin(name = "Log4xAppender", category = "Core", elementType = "appender", printObject = true)
public final class Log4xAppender extends AbstractAppender {

  /**
   * Called by log4j2 while building the configuration; name is mandatory and ignoreExceptions
   * defaults to true.
   */
  @PluginFactory
  public static Log4xAppender createAppender(@PluginElement("Layout") final Layout<? extends Serializable> layout,
      @PluginElement("Filter") final Filter filter,
      @Required(message = "No name provided for Log4xAppender") @PluginAttribute("name") final String name,
      @PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) final boolean ignoreExceptions) {
    return new Log4xAppender(name, layout, filter, ignoreExceptions);
  }

  /**
   * The client is fetched once per appender instance, while the plain-text branch asks
   * Log4xManager for a client on every event to read the trace id.
   */
  private final Log4xClient client = Log4xManager.client();

  private Log4xAppender(String name, Layout<? extends Serializable> layout, Filter filter, boolean ignoreExceptions) {
    super(name, filter, layout, ignoreExceptions);
  }

  /**
   * Formats the event and writes it through the Log4x client. Events from Kafka
   * loggers are skipped to avoid recursive logging.
   *
   * @param event Log event with log data.
   */
  @Override
  public void append(LogEvent event) {
    if (!event.getLoggerName().startsWith("org.apache.kafka")
        && !event.getLoggerName().startsWith("kafka")) {
      byte[] data;
      final Layout<? extends Serializable> layout = getLayout();
      if (layout != null) {
        // A SerializedLayout's header is prepended to every body, so each record carries its own
        // stream header.
        if (layout instanceof SerializedLayout) {
          final byte[] header = layout.getHeader();
          final byte[] body = layout.toByteArray(event);
          data = new byte[header.length + body.length];
          System.arraycopy(header, 0, data, 0, header.length);
          System.arraycopy(body, 0, data, header.length, body.length);
        } else {
          data = layout.toByteArray(event);
        }
      } else {
        // Without a layout the formatted message is encoded to UTF-8 and decoded back just below;
        // contentType is then null and the plain-text branch applies.
        data = StringEncoder.toBytes(event.getMessage().getFormattedMessage(),
            Charsets.UTF_8);
      }

      String content = new String(data, Charsets.UTF_8);

      if (Strings.isBlank(content)) {
        return;
      }

      Log log = new Log();
      String contentType = layout != null ? layout.getContentType() : null;
      // Compares against this package's JSON layout content type, so only layouts reporting
      // exactly "application/json" are sent unchanged as jsonlog.
      if (Log4xJsonLayout.CONTENT_TYPE.equals(contentType)) {
        log.setMsgType("jsonlog");
        log.setContent(content);
      } else if ("application/syslog".equals(contentType)) {
        log.setMsgType("syslog");
        log.setContent(content);
      } else {
        // Plain text is prefixed as "hostIp serverName traceId content", then has newlines
        // escaped, then tabs.
        log.setMsgType("log");
        StringBuilder buf = new StringBuilder();
        buf.append(RuntimeUtils.getHostIp()).append(' ');
        buf.append(RuntimeUtils.getCurrServerName()).append(' ');
        buf.append(Log4xManager.client().getTraceId()).append(' ');
        buf.append(content);
        log.setContent(StringEscaper.escapeTabs(StringEscaper.escapeNewlines(buf.toString())));
      }
      // The event's own timestamp, not the send time, becomes the record time.
      log.setMsgTime(event.getTimeMillis());
      client.writeLog(log);
    } else {
      LOGGER.debug("Recursive logging from [{}] for appender [{}].", event.getLoggerName(), getName());
    }
  }

  @Override
  public void start() {
    super.start();
  }

  @Override
  public boolean stop(final long timeout, final TimeUnit timeUnit) {
    setStopping();
    // Passing false leaves the lifecycle state changes to the setStopping and setStopped calls
    // around it.
    boolean stopped = super.stop(timeout, timeUnit, false);
    setStopped();
    return stopped;
  }

}
