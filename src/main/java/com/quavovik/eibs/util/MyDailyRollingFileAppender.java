/*
 * A log4j appender that sends each event to a child FileAppender chosen by a computed path, never
 * opening a file itself. append works out the event's day, closes and forgets every child when
 * that day changes, builds the path from the MDC name, and on first use creates a child configured
 * from this appender's own settings. The files map holds the children of the current day only;
 * close marks this appender closed and closes them all.
 */
package com.quavovik.eibs.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 按日按接口分文件的日志appender。<br>
 * File 选项是日志根目录（如 log），日志写到 &lt;File&gt;/&lt;yyyyMMdd&gt;/&lt;名称&gt;.log，
 * 名称取 MDC 中的 {@link LogUtil#LOG_FILE_NAME_SYMBOL}（LogUtil.getLogger 放入的日志名，如 services_20200101、接口_交易）；
 * 名称本身带目录（如 20200101/接口_交易，即 LogUtil 按 CURRENT_DATE 或 LOG_STATEGY 加的日期目录）时写到 &lt;File&gt;/&lt;名称&gt;.log；
 * 没有 MDC 名称的日志写到 &lt;File&gt;/&lt;yyyyMMdd&gt;/eibs.log。日期以日志事件的时间计，跨日时关闭前一日的文件。<br>
 * Append、BufferedIO、BufferSize、Encoding、ImmediateFlush 选项作用于每个文件；DatePattern 不使用。
 */
public class MyDailyRollingFileAppender extends DailyRollingFileAppender {

	private final SimpleDateFormat daySdf = new SimpleDateFormat("yyyyMMdd");

	private String currentDay;

	/** 当日已打开的文件：路径 -> appender */
	private final Map<String, FileAppender> files = new HashMap<String, FileAppender>();

	/**
	 * File 是目录，不在这里打开文件，只确保目录存在
	 */
	@Override
	public void activateOptions() {
		if (fileName != null) {
			new File(fileName).mkdirs();
		}
	}

	@Override
	public void append(LoggingEvent event) {
		String day = daySdf.format(new Date(event.getTimeStamp()));
		// The day comes from the event timestamp, not the clock: currentDay starts null, so the
		// first event always sets it, and an event stamped on an earlier day also resets and
		// closes the current day's files.
		if (!day.equals(currentDay)) {
			closeFiles();
			currentDay = day;
		}
		Object mdc = event.getMDC(LogUtil.LOG_FILE_NAME_SYMBOL);
		String logName = mdc == null ? "eibs" : mdc.toString();
		// A name containing '/' is used as a path under File as it is; otherwise the day folder is
		// prepended. Example: File=log, day 20200101, name services gives log/20200101/services
		// followed by LOG_SUFFIX.
		String path = new File(fileName, (logName.indexOf('/') >= 0 ? "" : day + "/") + logName + LogUtil.LOG_SUFFIX)
				.getPath();
		FileAppender target = files.get(path);
		if (target == null) {
			target = new FileAppender();
			target.setName(name + "[" + path + "]");
			target.setLayout(layout);
			target.setEncoding(encoding);
			target.setImmediateFlush(immediateFlush);
			target.setAppend(fileAppend);
			target.setBufferedIO(bufferedIO);
			target.setBufferSize(bufferSize);
			target.setErrorHandler(errorHandler);
			// FileAppender 打开文件时创建缺少的上级目录
			target.setFile(path);
			target.activateOptions();
			files.put(path, target);
		}
		target.doAppend(event);
	}

	private void closeFiles() {
		for (FileAppender fa : files.values()) {
			fa.close();
		}
		files.clear();
	}

	@Override
	public synchronized void close() {
		// closed is the AppenderSkeleton flag; once set, doAppend no longer passes events to
		// append.
		closed = true;
		closeFiles();
	}
}
