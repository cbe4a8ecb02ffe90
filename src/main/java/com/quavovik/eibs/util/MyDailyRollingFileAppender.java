package com.quavovik.eibs.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 按日按接口分文件的日志appender。<br>
 * File 选项是日志根目录（如 log），日志写到 &lt;File&gt;/&lt;yyyyMMdd&gt;/&lt;名称&gt;.log，
 * 名称取 MDC 中的 {@link LogUtil#LOG_FILE_NAME_SYMBOL}（LogUtil.getLogger 放入的日志名，如 services_20200101、接口_交易）；
 * 名称本身带目录（如 20200101/接口_交易，即 LogUtil 按 CURRENT_DATE 或 LOG_STATEGY 加的日期目录）时写到 &lt;File&gt;/&lt;名称&gt;.log；
 * 没有 MDC 名称的日志写到 &lt;File&gt;/&lt;yyyyMMdd&gt;/eibs.log。日期以日志事件的时间计，跨日自动换到新目录。<br>
 * Append、BufferedIO、BufferSize、Encoding、ImmediateFlush 选项作用于每个文件；DatePattern 不使用。
 */
public class MyDailyRollingFileAppender extends DailyRollingFileAppender {

	private static final String DAY_PATTERN = "yyyyMMdd";

	/** 没有 MDC 名称时的文件名 */
	private static final String DEFAULT_NAME = "eibs";

	/** 同时打开的文件数上限，超过时关闭最久未用的 */
	private static final int MAX_OPEN_FILES = 64;

	private final SimpleDateFormat daySdf = new SimpleDateFormat(DAY_PATTERN);

	private String currentDay;

	private final Map<String, FileAppender> files = new LinkedHashMap<String, FileAppender>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, FileAppender> eldest) {
			if (size() > MAX_OPEN_FILES) {
				eldest.getValue().close();
				return true;
			}
			return false;
		}
	};

	public MyDailyRollingFileAppender() {
		super();
	}

	/**
	 * File 是目录，不在这里打开文件，只确保目录存在
	 */
	@Override
	public void activateOptions() {
		if (fileName == null) {
			LogLog.warn("File option not set for appender [" + name + "].");
			return;
		}
		File root = new File(fileName);
		if (!root.isDirectory() && !root.mkdirs()) {
			LogLog.warn("can not create log directory [" + root.getAbsolutePath() + "] for appender [" + name + "].");
		}
	}

	@Override
	public void append(LoggingEvent event) {
		if (closed) {
			return;
		}
		if (fileName == null) {
			errorHandler.error("No log directory (File option) set for the appender named [" + name + "].");
			return;
		}
		if (layout == null) {
			errorHandler.error("No layout set for the appender named [" + name + "].");
			return;
		}
		String day = daySdf.format(new Date(event.getTimeStamp()));
		if (!day.equals(currentDay)) {
			closeFiles();
			currentDay = day;
		}
		String path = targetPath(day, event);
		FileAppender target = files.get(path);
		if (target == null) {
			target = openFile(path);
			if (target == null) {
				return;
			}
			files.put(path, target);
		}
		target.doAppend(event);
	}

	private String targetPath(String day, LoggingEvent event) {
		Object mdc = event.getMDC(LogUtil.LOG_FILE_NAME_SYMBOL);
		String logName = mdc == null ? "" : mdc.toString().trim();
		logName = logName.replace('\\', '/').replaceAll("(^|/)\\.\\.(?=/|$)", "$1_");
		while (logName.startsWith("/")) {
			logName = logName.substring(1);
		}
		if (logName.length() == 0) {
			logName = DEFAULT_NAME;
		}
		String relative = logName.indexOf('/') >= 0 ? logName : day + "/" + logName;
		return new File(fileName, relative + LogUtil.LOG_SUFFIX).getPath();
	}

	private FileAppender openFile(String path) {
		FileAppender fa = new FileAppender();
		fa.setName(name + "[" + path + "]");
		fa.setLayout(layout);
		fa.setEncoding(encoding);
		fa.setImmediateFlush(immediateFlush);
		fa.setAppend(fileAppend);
		fa.setBufferedIO(bufferedIO);
		fa.setBufferSize(bufferSize);
		fa.setErrorHandler(errorHandler);
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		fa.setFile(path);
		fa.activateOptions();
		return fa;
	}

	private void closeFiles() {
		for (Iterator<FileAppender> it = files.values().iterator(); it.hasNext();) {
			it.next().close();
			it.remove();
		}
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		closeFiles();
	}
}
