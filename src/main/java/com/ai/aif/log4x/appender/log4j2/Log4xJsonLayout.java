/*
 * Log4j2 layout plugin that renders each event at or above a configurable severity as one JSON
 * object and gives an empty string otherwise. createLayout receives the configuration attributes,
 * and the private constructor resolves the ExtParamFetcher class and the accept level once.
 * toSerializable filters by level, the event overload of toJson unpacks the LogEvent into plain
 * values, and the field-level overload streams them through a Jackson generator. Runtime facts
 * come from RuntimeUtils and Log4xManager; trace id, op code and container id come from the
 * fetcher. Each layout holds a single DateFormat shared by all threads that log through it.
 */
package com.ai.aif.log4x.appender.log4j2;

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
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.util.OptionConverter;

/**
 * Log4j json格式layout，可选地在输出中包含 mdc 内容.
 */
@Plugin(name = "Log4xJsonLayout", category = "Core", elementType = "layout")
public final class Log4xJsonLayout extends AbstractStringLayout {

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
	/**
	 * Package-private so the appender in this package can recognise JSON output by its content
	 * type.
	 */
	static final String CONTENT_TYPE = "application/json";

	private ExtParamFetcher extParamFetcher;
	private Level acceptLevel = Level.DEBUG;

	/**
	 * No header or footer is emitted; each event's JSON object stands alone.
	 */
	@Override
	public byte[] getHeader() {
		return null;
	}

	@Override
	public byte[] getFooter() {
		return null;
	}

	/**
	 * 是否在JSON中包含 mdc 内容
	 */
	private boolean includeMdc = false;

	private static final String DEFAULT_MDCID = "mdc";
	private final DateFormat dateFormat;

	private Log4xJsonLayout(final Configuration config, final Charset charset,
			final boolean includeMdc, final String className, final String acceptLevel) {
		// The null header and footer serializers match getHeader and getFooter returning null.
		super(config, charset, null, null);
		this.includeMdc = includeMdc;
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		this.extParamFetcher = new DefaultExtParamFetcher();
		// OptionConverter falls back to a new DefaultExtParamFetcher when the named class cannot
		// be instantiated as an ExtParamFetcher.
		this.extParamFetcher = (ExtParamFetcher) OptionConverter.instantiateByClassName(className,
				ExtParamFetcher.class, new DefaultExtParamFetcher());
		// Unparseable names become DEBUG, which lets every level down to DEBUG through.
		this.acceptLevel = Level.toLevel(acceptLevel, Level.DEBUG);
	}

	/**
	 * @see Layout#getContentType()
	 */
	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	/**
	 * acceptLevel defaults to ERROR here, unlike the DEBUG fallback for unrecognised names, so a
	 * layout declared without it renders only ERROR and more severe events; includeMdc defaults to
	 * false.
	 */
	@PluginFactory
	public static Log4xJsonLayout createLayout(
			@PluginConfiguration final Configuration config,
			@PluginAttribute("includeMdc") final boolean includeMdc,
			@PluginAttribute(value = "acceptLevel", defaultString = "ERROR") String acceptLevel,
			@PluginAttribute(value = "charset", defaultString = "UTF-8") final Charset charset,
			@PluginAttribute(value = "extParamFetcher", defaultString = "com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher") String extParamFetcher) {
		return new Log4xJsonLayout(config, charset, includeMdc, extParamFetcher, acceptLevel);
	}

	/**
	 * Formats the event as a JSON string. Events less severe than the accept level
	 * yield an empty string.
	 *
	 * @param event the logging event
	 * @return the JSON string, or an empty string
	 */
	@Override
	public String toSerializable(final LogEvent event) {
		// In log4j2 a larger intLevel is less severe. With acceptLevel ERROR (200), a WARN event
		// (300) compares greater and yields "", while FATAL (100) passes.
		if (event.getLevel().compareTo(acceptLevel) > 0) {
			return "";
		}
		// Write failures become an empty string, which makes the appender drop the event.
		try {
			return toJson(event);
		} catch (IOException ignored) {
			// ignored
			return "";
		}
	}

	public String toJson(final LogEvent event) throws IOException {
		final StringWriter writer = new StringWriter();
		toJson(writer, event);
		return writer.toString();
	}

	public Writer toJson(final Writer writer, final LogEvent event)
			throws IOException {
		// getSource may be null, and getThrown is null when no exception was logged; the
		// field-level overload handles both.
		this.toJson(writer, event.getLoggerName(), event.getTimeMillis(), event
				.getLevel().toString(), event.getThreadName(), event.getSource(),
				event.getMessage().getFormattedMessage(), event.getThrown());
		return writer;
	}

	public Writer toJson(final Writer writer, final String loggerName,
			final long timeStamp, final String level, final String threadName,
			final StackTraceElement source, final String message,
			final Throwable thrown) throws IOException {
		final JsonGenerator json = factory.createGenerator(writer);
		json.writeStartObject();

		json.writeStringField(HOSTNAME, RuntimeUtils.getHostIp());

		// containerId is written only for non-blank fetcher output, so the key may be absent.
		if (Strings.isNotBlank(extParamFetcher.getContainerId())) {
			json.writeStringField(CONTAINERID, extParamFetcher.getContainerId());
		}

		json.writeStringField(APPNAME, RuntimeUtils.getCurrServerName());

		json.writeNumberField(PROCID, RuntimeUtils.getPid());

		json.writeStringField(SYSCODE, Log4xManager.config().getSysCode());

		json.writeStringField(TRACEID, extParamFetcher.getTraceId());
		json.writeStringField(OPCODE, extParamFetcher.getOpCode());

		json.writeNumberField(TIME, timeStamp);
		// SimpleDateFormat is not thread-safe, and threads may log through this layout at once
		synchronized (dateFormat) {
			json.writeStringField(DATE, dateFormat.format(new Date(timeStamp)));
		}

		json.writeStringField(LEVEL, level);
		json.writeStringField(THREAD, threadName);
		json.writeStringField(NAME, loggerName);
		// Missing source information is written as JSON null rather than omitted.
		json.writeStringField(LOCATION, source == null ? null : source.toString());

		if (includeMdc) {
			json.writeFieldName(DEFAULT_MDCID);
			json.writeStartObject();

			// ThreadContext.getContext gives the calling thread's map, so when includeMdc is on
			// the mdc object is present even when it is empty.
			final Map<String, String> mdcMap = ThreadContext.getContext();
			for (final Map.Entry<String, String> me : mdcMap.entrySet()) {
				json.writeStringField(me.getKey(), me.getValue());
			}

			json.writeEndObject();
		}

		json.writeStringField(MESSAGE, message);

		// Exception fields appear only when a throwable was logged, with the full stack trace as
		// one string.
		if (thrown != null) {
			json.writeStringField(THROWN_NAME, thrown.getClass().getName());
			json.writeStringField(THROWN_MSG, thrown.getLocalizedMessage());
			json.writeStringField(STACK, ExceptionUtils.getStackTrace(thrown));

		}
		json.writeEndObject();
		json.flush();
		// Under Jackson's default settings closing the generator also closes the target writer,
		// which does no harm to the StringWriter used by toJson(LogEvent).
		json.close();

		return writer;
	}
}
