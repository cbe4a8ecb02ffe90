/*
 * Builds the conf directory for scheduled-task and hot-deploy tests and provides helpers that poll
 * files. create copies the project conf, replaces the demo interface with job.xml from the test
 * resources, adds a public variable ver=v1, and writes services.xml from strings made by services,
 * echoService and task. write pushes modification times forward so hot deploy notices every
 * change, and awaitCount polls a file until a text appears often enough.
 */
package com.quavovik.eibs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * 定时任务与热部署测试的配置目录 (发布的 conf/ + 接口 job + commons.xml 的 #{ver}),
 * 以及按文件等待的小工具。
 */
public class TaskConf {

	/** 复制 conf/, 接口换成 cfg/main/job.xml, commons.xml 的 &lt;public&gt; ver=v1, 写入 services.xml */
	public static Path create(String servicesXml) throws Exception {
		Path conf = EibsProcess.copyConf(EibsProcess.projectConf());
		// Throws if the copied conf has no demo.xml.
		Files.delete(conf.resolve("cfg/main/demo.xml"));
		try (InputStream in = TaskConf.class.getResourceAsStream("/tasks/job.xml")) {
			// Files.copy throws if job.xml already exists in the copy.
			Files.copy(in, conf.resolve("cfg/main/job.xml"));
		}
		// Inserts the public block as the first child of each "<root>" occurrence.
		EibsProcess.replace(conf, "cfg/etc/commons.xml", "<root>",
				"<root>\n\t<public>\n\t\t<sys name=\"ver\" value=\"v1\"/>\n\t</public>");
		// Goes through write, so the file gets a fresh modification time.
		write(conf, "cfg/etc/services.xml", servicesXml);
		return conf;
	}

	public static String services(String hotDeploy, String services, String tasks) {
		// hotDeploy and the fragments are inserted as given; the tasks element is always
		// state="on".
		return "<root>\n<services hotDeploy=\"" + hotDeploy + "\">" + services + "</services>\n<tasks state=\"on\">" + tasks
				+ "</tasks>\n</root>\n";
	}

	/** shortSocket 服务: 4 位长度 + 报文, 交易 job.echo 应答 */
	public static String echoService(String id, int port) {
		String p = "<property name=\"%s\" value=\"%s\"/>\n";
		// head_len 4 with head_len_type 10 is the 4-digit decimal length header that
		// EibsProcess.talk sends and reads.
		return "\n<service id=\"" + id + "\" type=\"shortSocket\" state=\"on\">\n" + String.format(p, "type", "socket")
				+ String.format(p, "port", port) + String.format(p, "trust_ip", "*") + String.format(p, "request_queue_len", 5)
				+ String.format(p, "thread_pool_size", 2) + String.format(p, "receive_timeout", 10000) + String.format(p, "head_len", "4")
				+ String.format(p, "head_len_type", "10") + String.format(p, "encoding", "UTF-8")
				+ String.format(p, "interfaceName", "job") + String.format(p, "transactionName", "echo") + "</service>";
	}

	/** 每秒一次的任务: 交易 job.mark 把 text 追加到 out/&lt;id&gt;.txt */
	public static String task(String id, String attrs, String text, String props) {
		// The cron expression fires every second. attrs goes straight into the task tag. When text
		// is null the args property is left out, and props is appended just before the closing
		// tag.
		return "\n<task id=\"" + id + "\" " + attrs + ">\n<property name=\"expression\" value=\"* * * * * ?\"/>\n"
				+ "<property name=\"interfacename\" value=\"job\"/>\n<property name=\"transname\" value=\"mark\"/>\n"
				+ (text == null ? "" : "<property name=\"args\"><argument value=\"out/" + id + ".txt\"/><argument value=\""
						+ text + "\"/></property>\n")
				+ props + "</task>";
	}

	/** 写文件, 修改时间至少比原来晚 1 秒 (热部署按修改时间判断) */
	public static void write(Path conf, String file, String text) throws IOException {
		File f = conf.resolve(file).toFile();
		long old = f.exists() ? f.lastModified() : 0;
		FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
		// Example: a file last modified at 10:00:00.500 and rewritten 200 ms later gets
		// 10:00:01.500 instead of 10:00:00.700, so two writes within one second still give
		// distinct, increasing times.
		f.setLastModified(Math.max(System.currentTimeMillis(), old + 1000));
	}

	public static void replace(Path conf, String file, String from, String to) throws IOException {
		String s = read(conf, file);
		// Unlike EibsProcess.replace, this fails the test when the text to replace is missing.
		assertTrue(file + " has no " + from, s.contains(from));
		write(conf, file, s.replace(from, to));
	}

	/** 文件内容, 不存在时为 "" */
	public static String read(Path conf, String file) throws IOException {
		File f = conf.resolve(file).toFile();
		return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : "";
	}

	public static int count(String s, String part) {
		int n = 0;
		// Matches do not overlap, because the search resumes after each match: count("aaaa", "aa")
		// is 2.
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + part.length())) {
			n++;
		}
		return n;
	}

	/** 等条件成立, 超时则失败 */
	public static void await(String what, long millis, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so a condition that becomes true on the
		// last poll still passes. Exceptions thrown by cond propagate.
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timeout waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/** 等文件里 part 出现的次数至少为 n */
	public static void awaitCount(Path conf, String file, String part, int n) throws Exception {
		// A file that does not exist yet reads as "" and counts 0 until it appears; the limit is
		// 30 seconds.
		await(file + " x" + n + " " + part, 30000, () -> count(read(conf, file), part) >= n);
	}
}
