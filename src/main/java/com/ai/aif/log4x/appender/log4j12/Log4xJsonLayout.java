/*
 * Renders each log4j 1.2 event at or above a configurable level as one JSON object, and returns an
 * empty string for quieter events, which the Log4xAppender in this package then drops as blank.
 * format filters by level and hands off to the toJson overloads. Those overloads unpack the event
 * into plain values and stream the fields through a Jackson generator onto a Writer. Host,
 * application name, process id and system code come from runtime and Log4x configuration, while
 * trace id, op code and container id come from the pluggable ExtParamFetcher. Either
 * setExtParamFetcher or activateOptions must run before the first format call, since toJson reads
 * the fetcher without a null check.
 */
package com.ai.aif.log4x.appender.log4j12;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher;
import com.ai.aif.log4x.appender.misc.ExtParamFetcher;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonFactory;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonGenerator;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.MappingJsonFactory;
import com.ai.aif.log4x.util.ExceptionUtils;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Log4j json格式layout，可选地在输出中包含 mdc 内容.
 *
 */
public final class Log4xJsonLayout extends Layout {

	/**
	 * One shared factory serves every instance; each toJson call creates its own generator from
	 * it.
	 */
	private static final JsonFactory factory = new MappingJsonFactory();
	private static final String SYSCODE = "sysCode";
	private static final String HOSTNAME = "hostName";
	private static final String APPNAME = "appName";
	private static final String PROCID = "procId";
	private static final String CONTAINERID = "containerId";
	private static final String TRACEID = "traceId";
	private static final String OPCODE = "opCode";
	private static final String DATE = "date";
	private static final String LEVEL = "level";
	private static final String STACK = "stack";
	private static final String THREAD = "thread";
	private static final String NAME = "name";
	private static final String LOCATION = "location";
	private static final String TIME = "time";
	private static final String MESSAGE = "message";
	private static final String THROWN_NAME = "thrown_name";
	private static final String THROWN_MSG = "thrown_msg";
	public static final String CONTENT_TYPE = "application/json";


  private ExtParamFetcher extParamFetcher;

  /**
   * 是否在 JSON中包含 mdc内容
   */
  private boolean includeMdc = false;

  /**
   * Lowest level that format renders; events below it produce an empty string. The DEBUG default
   * lets DEBUG and every more severe level through.
   */
  private Level acceptLevel = Level.DEBUG;

  /**
   * A blank class name selects DefaultExtParamFetcher; otherwise the trimmed name is instantiated
   * as an ExtParamFetcher, and OptionConverter falls back to a new DefaultExtParamFetcher if that
   * fails.
   */
  public void setExtParamFetcher(String className) {
		if (Strings.isBlank(className)) {
			extParamFetcher = new DefaultExtParamFetcher();
		} else {
			extParamFetcher = (ExtParamFetcher) OptionConverter.instantiateByClassName(
					className.trim(), ExtParamFetcher.class,
					new DefaultExtParamFetcher());
		}
	}

	/**
	 * A blank value keeps the current setting, false by default; any text other than a
	 * case-insensitive "true" turns MDC output off.
	 */
	public void setIncludeMdc(String includeMdc) {
		if (Strings.isNotBlank(includeMdc)) {
			this.includeMdc = Boolean.parseBoolean(includeMdc);
		}
	}

	/**
	 * Unrecognised names fall back to DEBUG, so "warn" gives WARN but a misspelt "warning" gives
	 * DEBUG.
	 */
	public void setAcceptLevel(String acceptLevel) {
		this.acceptLevel = Level.toLevel(acceptLevel, Level.DEBUG);
	}

  private static final String DEFAULT_MDCID = "mdc";
  private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  @Override
  public String getContentType() {
    return CONTENT_TYPE;
  }

  @Override
  public String format(final LoggingEvent event) {
    // Example: with acceptLevel WARN, an INFO event fails isGreaterOrEqual and yields "", while
    // ERROR passes.
    if (!event.getLevel().isGreaterOrEqual(acceptLevel)) {
      return "";
    }
    // Write failures become an empty string, which the appender treats as nothing to send.
    try {
      return toJson(event);
    } catch (IOException ignored) {
      // ignored
      return "";
    }
  }

  public String toJson(final LoggingEvent event) throws IOException {
    final StringWriter writer = new StringWriter();
    toJson(writer, event);
    return writer.toString();
  }

	public Writer toJson(final Writer writer, final LoggingEvent event)
			throws IOException {
		ThrowableInformation ti = event.getThrowableInformation();
		this.toJson(writer, event.getLoggerName(), event.getTimeStamp(), event
				.getLevel().toString(), event.getThreadName(), event
				.getLocationInformation(), event.getRenderedMessage(), ti);
		return writer;
	}

  public Writer toJson(final Writer writer, final String loggerName, final long timeStamp,
      final String level, final String threadName, final LocationInfo loc, final String message,
      final ThrowableInformation ti) throws IOException {
    // Under Jackson's default settings, closing this generator at the end also closes the given
    // writer, so each call needs a fresh writer.
    final JsonGenerator json = factory.createGenerator(writer);
    json.writeStartObject();

		json.writeStringField(HOSTNAME, RuntimeUtils.getHostIp());

		// containerId is written only when the fetcher returns non-blank text, so the key may be
		// absent from the output.
		if (Strings.isNotBlank(extParamFetcher.getContainerId())) {
			json.writeStringField(CONTAINERID, extParamFetcher.getContainerId());
		}

		json.writeStringField(APPNAME, RuntimeUtils.getCurrServerName());

		json.writeNumberField(PROCID, RuntimeUtils.getPid());
		json.writeStringField(SYSCODE, Log4xManager.config().getSysCode());

		json.writeStringField(TRACEID, extParamFetcher.getTraceId());
		json.writeStringField(OPCODE, extParamFetcher.getOpCode());

		json.writeNumberField(TIME, timeStamp);
		json.writeStringField(DATE, dateFormat.format(new Date(timeStamp)));

    json.writeStringField(LEVEL, level);
    json.writeStringField(THREAD, threadName);
    json.writeStringField(NAME, loggerName);
		json.writeStringField(LOCATION, loc.fullInfo);

    if (includeMdc) {
			json.writeFieldName(DEFAULT_MDCID);
      json.writeStartObject();
      // MDC.getContext can return null when the thread has no MDC; the mdc object is still
      // written, empty. String.valueOf turns a null value into the text "null".
      final Hashtable context = MDC.getContext();
      if (context != null && context.size() > 0) {
        for (Object o : context.keySet()) {
          final String key = (String) o;
          json.writeStringField(key, String.valueOf(context.get(key)));
        }
      }
      json.writeEndObject();
    }

		json.writeStringField(MESSAGE, message);
    // Exception fields are added only when the event carries a throwable, with the whole stack
    // trace as one string.
    if (ti != null) {
      final Throwable thrown = ti.getThrowable();
      if (thrown != null) {
				json.writeStringField(THROWN_NAME, thrown.getClass().getName());
				json.writeStringField(THROWN_MSG, thrown.getLocalizedMessage());
				json.writeStringField(STACK, ExceptionUtils.getStackTrace(thrown));

      }
    }

    json.writeEndObject();
    json.flush();
    json.close();
    return writer;
  }

  /**
   * Returning false tells log4j this layout renders the throwable itself, so appenders do not
   * print the stack trace separately.
   */
  @Override
  public boolean ignoresThrowable() {
    return false;
  }

  @Override
  public void activateOptions() {
    // Supplies a fetcher when the configuration never set extParamFetcher, because toJson
    // dereferences it on every call.
    if (extParamFetcher == null) {
      extParamFetcher = new DefaultExtParamFetcher();
    }
  }
}
