/*
 * Log4j2 layout plugin that renders each event passing its level threshold as one flat JSON object
 * string. The factory reads includeMdc, acceptLevel, charset and the class name of an
 * ExtParamFetcher, which supplies container ID, trace ID and op code for every record.
 * toSerializable filters by level and calls toJson. toJson pulls the event's fields and passes
 * them to the writer-based overload, which drives a Jackson generator field by field. Filtered or
 * failed events yield an empty string, and the content type tells Log4xAppender to forward the
 * text unchanged as jsonlog.
 */
package com.ai.aif.log4x.appender.log4j2_3;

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
 * json格式日志组装类
 * 
 */
@Plugin(name = "Log4x23JsonLayout", category = "Core", elementType = "layout")
public final class Log4xJsonLayout extends AbstractStringLayout {
	/**
	 * Shared by all instances; each toJson call creates its own generator from it.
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
	 * Returned by getContentType; Log4xAppender routes content with exactly this type to the
	 * jsonlog message type.
	 */
	static final String CONTENT_TYPE = "application/json";
	private ExtParamFetcher extParamFetcher;
	/**
	 * Threshold checked in toSerializable; events less severe than it are discarded.
	 */
	private Level acceptLevel = Level.DEBUG;
	private boolean includeMdc = false;

	private static final String DEFAULT_MDCID = "mdc";

	/**
	 * Per-instance and not thread-safe, so each use in toJson is guarded by synchronizing on it.
	 */
	private final DateFormat dateFormat;

	private Log4xJsonLayout(Configuration config, Charset charset, boolean includeMdc, String className, String acceptLevel) {
		super(charset, null, null);

		this.includeMdc = includeMdc;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		extParamFetcher = new DefaultExtParamFetcher();
		// instantiateByClassName returns the DefaultExtParamFetcher passed as default when the
		// named class cannot be loaded or is not an ExtParamFetcher.
		extParamFetcher = (ExtParamFetcher)OptionConverter.instantiateByClassName(className, ExtParamFetcher.class, new DefaultExtParamFetcher());

		// An unknown level name falls back to DEBUG, though createLayout itself defaults the
		// attribute to ERROR.
		this.acceptLevel = Level.toLevel(acceptLevel, Level.DEBUG);
	}

	@Override
	public byte[] getHeader() {
		// Log4xAppender only reads a layout header for SerializedLayout, so this null header is
		// never concatenated.
		return null;
	}

	@Override
	public byte[] getFooter() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.logging.log4j.core.layout.AbstractStringLayout#getContentType()
	 */
	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@PluginFactory
	public static Log4xJsonLayout createLayout(@PluginConfiguration Configuration config, @PluginAttribute("includeMdc") boolean includeMdc,
			@PluginAttribute(value = "acceptLevel", defaultString = "ERROR") String acceptLevel,
			@PluginAttribute(value = "charset", defaultString = "UTF-8") Charset charset,
			@PluginAttribute(value = "extParamFetcher", defaultString = "com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher") String extParamFetcher) {
		// With the defaults, only ERROR and FATAL events produce output, and the text is encoded
		// as UTF-8.
		return new Log4xJsonLayout(config, charset, includeMdc, extParamFetcher, acceptLevel);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.logging.log4j.core.layout.AbstractStringLayout#toSerializable(org.apache.logging.log4j.core.LogEvent)
	 */
	@Override
	public String toSerializable(LogEvent event) {
		// 日志级别不满足则丢弃
		if (event.getLevel().compareTo(acceptLevel) > 0) {
			// Log4j2 orders levels by intLevel, where lower means more severe, so a positive
			// result means less severe than the threshold: with acceptLevel ERROR (200), an INFO
			// event (400) compares greater and is dropped.
			return "";
		}

		try {
			return toJson(event);
		} catch (IOException e) {
		}
		// An IOException from generation is swallowed and, like a filtered event, gives an empty
		// string that the appender discards as blank.
		return "";
	}

	/**
	 * 转换成JSON
	 * 
	 * @param event
	 * @return
	 * @throws IOException
	 */
	public String toJson(final LogEvent event) throws IOException {
		// Each call gets a fresh StringWriter, so concurrent events never share an output buffer.
		final StringWriter writer = new StringWriter();
		toJson(writer, event);
		return writer.toString();
	}

	/**
	 * 转换成JSON, 会写入到查询的writer流中
	 * 
	 * @param writer
	 * @param event
	 * @return
	 * @throws IOException
	 */
	public Writer toJson(final Writer writer, final LogEvent event) throws IOException {
		// The source location may be null when location info is not captured; the next overload
		// then writes a null location.
		toJson(writer, event.getLoggerName(), event.getTimeMillis(), event.getLevel().toString(), event.getThreadName(), event.getSource(), event
				.getMessage().getFormattedMessage(), event.getThrown());

		return writer;
	}

	/**
	 * 转换成JSON, 会写入到查询的writer流中
	 * 
	 * @param writer
	 * @param loggerName
	 * @param timeStamp
	 * @param level
	 * @param threadName
	 * @param source
	 * @param message
	 * @param thrown
	 * @return
	 * @throws IOException
	 */
	public Writer toJson(final Writer writer, String loggerName, long timeStamp, String level, String threadName, StackTraceElement source,
			String message, Throwable thrown) throws IOException {
		// The field order is fixed: application identity, trace fields, timing, event data, the
		// optional mdc object, the message and, for a throwable, its name, message and stack.
		final JsonGenerator json = factory.createGenerator(writer);
		json.writeStartObject(); // {

		// 应用
		json.writeStringField(HOSTNAME, RuntimeUtils.getHostIp());
		// containerId is written only when non-blank, so readers must treat it as optional.
		if (Strings.isNotBlank(extParamFetcher.getContainerId())) {
			json.writeStringField(CONTAINERID, extParamFetcher.getContainerId());
		}
		json.writeStringField(APPNAME, RuntimeUtils.getCurrServerName());
		json.writeNumberField(PROCID, RuntimeUtils.getPid());

		// The system code comes from the global Log4xManager configuration and is identical for
		// every record.
		json.writeStringField(SYSCODE, Log4xManager.config().getSysCode());

		// opcode
		json.writeStringField(TRACEID, extParamFetcher.getTraceId());

		json.writeStringField(OPCODE, extParamFetcher.getOpCode());

		// 日志信息
		json.writeNumberField(TIME, timeStamp);
		// SimpleDateFormat 非线程安全，多个线程同时经同一布局写日志时需同步
		synchronized (dateFormat) {
			// The date string uses the JVM default time zone with millisecond precision and sits
			// next to the raw epoch millis in time.
			json.writeStringField(DATE, dateFormat.format(new Date(timeStamp)));
		}

		json.writeStringField(LEVEL, level);
		json.writeStringField(THREAD, threadName);
		json.writeStringField(NAME, loggerName);
		json.writeStringField(LOCATION, source == null ? null : source.toString());

		if (includeMdc) {
			json.writeFieldName(DEFAULT_MDCID);

			json.writeStartObject(); // mdc {
			// The MDC is read from the current thread's ThreadContext at layout time and written
			// as a nested object under mdc.
			final Map<String, String> mdcMap = ThreadContext.getContext();
			for (Map.Entry<String, String> me : mdcMap.entrySet()) {
				json.writeStringField(me.getKey(), me.getValue());
			}
			json.writeEndObject(); // }
		}

		json.writeStringField(MESSAGE, message);

		if (thrown != null) {
			json.writeStringField(THROWN_NAME, thrown.getClass().getName());
			json.writeStringField(THROWN_MSG, thrown.getLocalizedMessage());
			// ExceptionUtils renders the full stack trace as a single string field.
			json.writeStringField(STACK, ExceptionUtils.getStackTrace(thrown));
		}

		json.writeEndObject(); // }

		json.flush();
		// Closing the generator also closes the target writer under Jackson's default
		// AUTO_CLOSE_TARGET setting, so a writer passed in by a caller should not be reused
		// afterwards.
		json.close();

		return writer;
	}

}
