/*
 * Runs as a daemon thread that drains one stream of an external process into a log until the
 * stream ends. Each line is decoded with the operating system's native encoding and prefixed with
 * the type and ">". Only the type "ERROR" logs at error level.
 */
package com.quavovik.eibs.monitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * <pre>
 *
 * Description: 读空外部进程的输出流（标准输出或错误输出）并逐行写入日志，
 * 防止进程因管道缓冲区写满而阻塞。
 *
 * </pre>
 */
public class StreamGobbler extends Thread {

	private final InputStream is;

	private final String type;

	private final Logger log;

	/**
	 * @param is   进程的输出流
	 * @param type 流的类型标识，如 OUTPUT、ERROR，作为每行日志的前缀
	 * @param log  日志
	 */
	public StreamGobbler(InputStream is, String type, Logger log) {
		super("StreamGobbler-" + type);
		this.is = is;
		this.type = type;
		this.log = log;
		// As a daemon, a gobbler still blocked on a read does not keep the JVM alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		// 外部进程使用操作系统的编码输出
		Charset charset = Charset.forName(System.getProperty("native.encoding"));
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is, charset))) {
			String line;
			// readLine returns null once the process closes its end of the pipe; the
			// try-with-resources then closes the reader and the thread ends.
			while ((line = br.readLine()) != null) {
				String msg = type + ">" + line;
				// The comparison is exact and null-safe, so any other type, including null or
				// "error", logs at info level.
				if ("ERROR".equals(type)) {
					log.error(msg);
				} else {
					log.info(msg);
				}
			}
		} catch (IOException ioe) {
			log.error(type + "> read process stream error", ioe);
		}
	}
}
