/*
 * Helpers shared by the messaging tests. They build a throwaway configuration directory from test
 * resources plus a generated services.xml, build service XML fragments, start a server or any main
 * class in a child JVM rooted at a directory, and poll a file for expected text. Callers own the
 * temp directories returned and must delete them.
 */
package com.quavovik.eibs.messaging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.quavovik.eibs.EibsProcess;

/** 测试用: 为独立 JVM 的 main.Server 写最小配置目录, 等待文件 */
final class Peers {

	private Peers() {
	}

	/** 测试资源中的基本配置 + 给定接口文件 + services.xml (服务, 任务) */
	static Path conf(String services, String tasks, String... interfaces) throws IOException {
		// A new temp directory per call keeps each test's configuration apart.
		Path conf = Files.createTempDirectory("conf");
		Path res = Paths.get("target", "test-classes");
		String[] base = { "sys.properties", "cfg/log4j.properties", "cfg/etc/commons.xml", "cfg/etc/errorCodes.xml",
				"cfg/locale/interface.properties" };
		for (String f : base) {
			// Parents are created first because Files.copy does not create them. The copy would
			// fail on an existing target, which cannot occur in a fresh directory.
			Files.createDirectories(conf.resolve(f).getParent());
			Files.copy(res.resolve(f), conf.resolve(f));
		}
		Files.createDirectories(conf.resolve("cfg/main"));
		for (String i : interfaces) {
			Files.copy(res.resolve("cfg/main/" + i + ".xml"), conf.resolve("cfg/main/" + i + ".xml"));
		}
		// Hot deploy is off, so files written later in a test do not trigger reloads. The services
		// and tasks strings are inserted as they are, so they must be well-formed XML fragments.
		String xml = "<root><services hotDeploy=\"off\" state=\"on\">" + services + "</services><tasks state=\"on\">"
				+ tasks + "</tasks></root>";
		Files.write(conf.resolve("cfg/etc/services.xml"), xml.getBytes(StandardCharsets.UTF_8));
		return conf;
	}

	/** 一个 state="on" 的服务 */
	static String service(String id, String type, String... nameValues) {
		StringBuilder sb = new StringBuilder("<service id=\"" + id + "\" type=\"" + type + "\" state=\"on\">");
		// nameValues is read in pairs, and values are inserted without escaping, so they must not
		// contain quotes or angle brackets.
		for (int i = 0; i < nameValues.length; i += 2) {
			sb.append("<property name=\"").append(nameValues[i]).append("\" value=\"").append(nameValues[i + 1])
					.append("\"/>");
		}
		return sb.append("</service>").toString();
	}

	/** main.Server 的 JVM 另加参数 (EibsProcess 从 run.jvm.args 取 JVM 参数); user.home 放在 conf 里, 客户端日志不落在家目录 */
	static EibsProcess startServer(Path conf, String... jvmArgs) throws Exception {
		String args = System.getProperty("run.jvm.args", "");
		// The shared property is changed only around startServer and restored in finally, because
		// other tests read it too.
		System.setProperty("run.jvm.args", args + " -Duser.home=" + conf + " " + String.join(" ", jvmArgs));
		try {
			return EibsProcess.startServer(conf);
		} finally {
			System.setProperty("run.jvm.args", args);
		}
	}

	/** 在 dir 里以测试的 classpath (dir 在最前) 运行一个类 */
	static ProcessBuilder java(Path dir, List<String> jvmArgs, String mainClass, String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(jvmArgs);
		// Putting dir first on the classpath lets files in it take precedence over same-named
		// resources on the test classpath.
		cmd.addAll(Arrays.asList("-Duser.home=" + dir, "-cp", dir + File.pathSeparator
				+ System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout leaves a single stream to drain or redirect.
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
	}

	/** 等文件出现且含 text, 返回内容 */
	static String waitFor(Path file, String text, long millis) throws Exception {
		// Polls every 100 ms. The last content read is kept for the failure message, so a timeout
		// shows what the file held even when the text never appeared.
		long end = System.currentTimeMillis() + millis;
		String s = "";
		while (System.currentTimeMillis() < end) {
			if (Files.exists(file)) {
				s = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				if (s.contains(text)) {
					return s;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no [" + text + "] in " + file + ": " + s);
	}
}
