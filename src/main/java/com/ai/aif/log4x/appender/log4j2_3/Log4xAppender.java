/*
 * Log4j2 appender plugin that turns each log event into a Log message and hands it to the
 * Log4xClient fetched when the appender is built. Log4j2 calls createAppender from configuration
 * and then append for every event. Events from kafka loggers are skipped. The rest are rendered to
 * bytes by the configured layout, or from the formatted message when there is no layout, and the
 * bytes are decoded as UTF-8. The layout's content type picks the message type: JSON and syslog
 * text pass through unchanged, and anything else is prefixed with host, server name and trace ID,
 * then escaped onto one line.
 */
package com.ai.aif.log4x.appender.log4j2_3;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.appender.util.StringEscaper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.util.Charsets;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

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

/**
 * 自定义Log4j2消息发送Appender
 * 
 * Apache log4j²日志插件 <a href="http://logging.apache.org/log4j/2.x/manual/index.html">http://logging.apache.org/log4j/2.x/manual/index.html</a>
 * 
 */
@Plugin(name = "Log4x23Appender", category = "Core", printObject = true)
public final class Log4xAppender extends AbstractAppender {
	/**
	 * 创建实例
	 * 
	 * @param layout
	 * @param filter
	 * @param name
	 * @param ignoreExceptions
	 * @return
	 */
	@PluginFactory
	public static Log4xAppender createAppender(@PluginElement("Layout") Layout<? extends Serializable> layout, @PluginElement("Filter") final Filter filter,
			@Required(message = "No name provided for Log4xAppender") @PluginAttribute("name") String name,
			@PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) boolean ignoreExceptions) {

		// ignoreExceptions defaults to true when the attribute is absent; layout and filter may be
		// null, and a null layout makes append fall back to the event's formatted message.
		return new Log4xAppender(name, layout, filter, ignoreExceptions);
	}

	private final Log4xClient client;

	private Log4xAppender(String name, Layout<? extends Serializable> layout, Filter filter, boolean ignoreExceptions) {
		super(name, filter, layout, ignoreExceptions);
		// The client is fetched once here and reused for every writeLog call from append.
		this.client = Log4xManager.client();
	}

	/**
	 * 转换字节内容
	 * 
	 * @param charset
	 * @param text
	 * @return
	 */
	public static byte[] toBytes(final String text, final Charset charset) {
		// A null text yields null, and a null charset falls back to the platform default charset.
		if (text != null) {
			Charset actual = charset != null ? charset : Charset.defaultCharset();
			try {
				// Encoding by charset name declares UnsupportedEncodingException, so the catch
				// retries with the Charset object itself.
				return text.getBytes(actual.name());
			} catch (final UnsupportedEncodingException e) {
				/* unlikely */
				return text.getBytes(actual);
			}
		}
		return null;
	}

	@Override
	public void append(LogEvent event) {
		// 排除kafka包过滤
		if (event.getLoggerName().startsWith("org.apache.kafka") || event.getLoggerName().startsWith("kafka")) {
			// The debug text labels these events as recursive logging, so loggers under
			// org.apache.kafka or kafka are dropped before any formatting work.
			LOGGER.debug("Recursive logging from [{}] for appender [{}].", new Object[] { event.getLoggerName(), getName() });
			return;
		}

		final Layout<? extends Serializable> layout = getLayout();
		byte[] data;
		// 如果配置了格式化,就必须要处理
		if (layout != null) {
			// For SerializedLayout the layout header is prepended to the body, e.g. a 4-byte
			// header and a 20-byte body give one 24-byte array.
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
			data = toBytes(event.getMessage().getFormattedMessage(), Charsets.UTF_8);
		}

		// The bytes are always decoded as UTF-8, whatever charset the layout encoded with.
		String content = new String(data, Charsets.UTF_8);

		if (Strings.isBlank(content)) {
			// Blank content is dropped here; this is also how events that the JSON layout filters
			// out by level, which come back as an empty string, never reach the client.
			return;
		}

		Log log = new Log();
		// JSON格式不做任何处理
		if (layout != null && "application/json".equals(layout.getContentType())) {
			log.setMsgType("jsonlog");
			log.setContent(content);
		} else if(layout != null && "application/syslog".equals(layout.getContentType())) {
			log.setMsgType("syslog");
			log.setContent(content);
		} else {
			// Plain text becomes one line: host IP, server name and current trace ID, each
			// followed by a space, then the content; escapeNewlines and escapeTabs then escape any
			// line breaks and tabs the message held.
			log.setMsgType("log");
			// FIXME 其他类型的格式转为TXT格式处理
			StringBuilder buf = new StringBuilder();
			buf.append(RuntimeUtils.getHostIp()).append(' ');
			buf.append(RuntimeUtils.getCurrServerName()).append(' ');
			// The trace ID is read from Log4xManager.client() at append time, not from the stored
			// client field.
			buf.append(Log4xManager.client().getTraceId()).append(' ');
			buf.append(content);
			log.setContent(StringEscaper.escapeTabs(StringEscaper.escapeNewlines(buf.toString())));
		}

		// The message time is the event's own timestamp, not the time of sending.
		log.setMsgTime(event.getTimeMillis());
		client.writeLog(log);
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

}
