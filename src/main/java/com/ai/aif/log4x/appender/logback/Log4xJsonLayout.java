/*
 * Logback layout that renders each event at or above its level threshold as one JSON object
 * string, using the same field names as the Log4j2 JSON layout. doLayout filters by level and
 * calls toJson. toJson extracts the logger, time, level, thread, caller data, message and
 * throwable proxy and hands them to the writer-based overload, which drives a Jackson generator.
 * Host, container, application, process, system code, trace and op code fields come from runtime
 * utilities, global configuration and an ExtParamFetcher created in the constructor. Filtered or
 * failed events yield an empty string.
 */
package com.ai.aif.log4x.appender.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.LayoutBase;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher;
import com.ai.aif.log4x.appender.misc.ExtParamFetcher;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonFactory;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonGenerator;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.MappingJsonFactory;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.util.OptionConverter;

/**
 * json格式日志组装类
 * 
 */
public class Log4xJsonLayout extends LayoutBase<ILoggingEvent> {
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
	 * The logback Log4xAppender compares its encoder layout's content type with this value to
	 * choose the jsonlog message type.
	 */
	static final String CONTENT_TYPE = "application/json";
	private ExtParamFetcher extParamFetcher;
	/**
	 * Threshold used by doLayout; events below it are discarded.
	 */
	private Level acceptLevel = Level.toLevel("debug", Level.DEBUG);
	private boolean includeMdc = false;
	/**
	 * Field initializers run before the constructor body, so this name is already set when the
	 * constructor instantiates the fetcher.
	 */
	private String extParamFetcherClassName = "com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher";
	private static final String DEFAULT_MDCID = "mdc";
	/**
	 * The format has second precision only, unlike the Log4j2 layout, and is guarded by
	 * synchronizing on it because SimpleDateFormat is not thread-safe.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public Log4xJsonLayout() {
    	super();
    	extParamFetcher = new DefaultExtParamFetcher();
    	// If the named class cannot be instantiated as an ExtParamFetcher, the
    	// DefaultExtParamFetcher passed as default is returned.
    	extParamFetcher = (ExtParamFetcher)OptionConverter.instantiateByClassName(extParamFetcherClassName, ExtParamFetcher.class, new DefaultExtParamFetcher());
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public String doLayout(ILoggingEvent event) {
		// 日志级别不满足则丢弃
		if(event.getLevel().toInteger().compareTo(acceptLevel.toInteger())<0){
			return "";
		}
		try {
			return toJson(event);
		} catch (IOException e) {
		}
		// Generation errors are swallowed and give an empty string, as filtered events do.
		return "";
    }
    
	/**
	 * 转换成JSON
	 * 
	 * @param event
	 * @return
	 * @throws IOException
	 */
	public String toJson(final ILoggingEvent event) throws IOException {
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
	public Writer toJson(final Writer writer, final ILoggingEvent event) throws IOException {
		// The caller data passed on is the whole captured call-stack array, not a single frame.
		toJson(writer, 
				event.getLoggerName(), 
				event.getTimeStamp(), 
				event.getLevel().toString(), 
				event.getThreadName(), 
				event.getCallerData(), 
				event.getFormattedMessage(), 
				event.getThrowableProxy());

		return writer;
	}

	/**
	 * 转换成JSON, 会写入到查询的writer流中
	 * TODO 内部堆栈，后面从堆栈里面取数据的方式要修改
	 * @param writer
	 * @param loggerName
	 * @param timeStamp
	 * @param level
	 * @param threadName
	 * @param sources
	 * @param message
	 * @param thrown
	 * @return
	 * @throws IOException
	 */
	public Writer toJson(final Writer writer, 
			String loggerName, 
			long timeStamp, 
			String level, 
			String threadName, 
			StackTraceElement[] sources, 
			String message, 
			IThrowableProxy thrown) throws IOException {
		final JsonGenerator json = factory.createGenerator(writer);
		json.writeStartObject(); // {

		// 应用
		json.writeStringField(HOSTNAME, RuntimeUtils.getHostIp());
		if (Strings.isNotBlank(extParamFetcher.getContainerId())) {
			json.writeStringField(CONTAINERID, extParamFetcher.getContainerId());
		}
		json.writeStringField(APPNAME, RuntimeUtils.getCurrServerName());
		json.writeNumberField(PROCID, RuntimeUtils.getPid());

		json.writeStringField(SYSCODE, Log4xManager.config().getSysCode());

		// opcode
		json.writeStringField(TRACEID, extParamFetcher.getTraceId());

		json.writeStringField(OPCODE, extParamFetcher.getOpCode());

		// 日志信息
		json.writeNumberField(TIME, timeStamp);
		// SimpleDateFormat 非线程安全，多个线程同时经同一布局写日志时需同步
		synchronized (dateFormat) {
			json.writeStringField(DATE, dateFormat.format(new Date(timeStamp)));
		}
		
		json.writeStringField(LEVEL, level);
		json.writeStringField(THREAD, threadName);
		json.writeStringField(NAME, loggerName);
		// 把堆栈信息构建成一个 字符串
		StringBuilder locationBuf = new StringBuilder();
		// Each frame's text is appended with no separator, so location is one run-together string;
		// an empty array gives an empty string.
		for(StackTraceElement source:sources){
			locationBuf.append(source.toString());
		}
		json.writeStringField(LOCATION, locationBuf.toString());

		if (includeMdc) {
			json.writeFieldName(DEFAULT_MDCID);

			json.writeStartObject(); // mdc {
			// MDC values come from the Log4j2 ThreadContext of the current thread, not from
			// logback's own MDC.
			final Map<String, String> mdcMap = ThreadContext.getContext();
			for (Map.Entry<String, String> me : mdcMap.entrySet()) {
				json.writeStringField(me.getKey(), me.getValue());
			}
			json.writeEndObject(); // }
		}

		json.writeStringField(MESSAGE, message);

		if (thrown != null) {
			json.writeStringField(THROWN_NAME, thrown.getClassName());
			json.writeStringField(THROWN_MSG, thrown.getMessage());
			
			StringBuilder stackBuf = new StringBuilder();
			// Only the top throwable's own frames are written, again with no separators; cause
			// proxies are not read.
			for(StackTraceElementProxy source:thrown.getStackTraceElementProxyArray()){
				stackBuf.append(source.getSTEAsString());
			}
			json.writeStringField(STACK, stackBuf.toString());
		}

		json.writeEndObject(); // }

		json.flush();
		// Closing the generator also closes the writer under Jackson's default AUTO_CLOSE_TARGET
		// setting.
		json.close();

		return writer;
	}

}
