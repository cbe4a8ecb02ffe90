/*
 * Starts Server.main in a daemon thread, then reads space-separated commands from standard input,
 * one per line, and answers each with reply lines prefixed "@@", closed by a line "@@.". The debug
 * session and adaptor created by "break" live in local variables that "wait" and "resume" reuse,
 * so "break" has to come before them. "services2xml" writes the parsed service definitions back to
 * XML, and "servers" prints the running services. The process ends when standard input closes,
 * because the server thread is a daemon.
 */
package com.quavovik.eibs.core.debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Map;

import com.quavovik.eibs.core.debug.model.DebugIdentity;
import com.quavovik.eibs.core.frame.AbsDefFactory;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.model.converter.BeBean2Xml;
import com.quavovik.eibs.core.model.impl.AbsDef;
import com.quavovik.eibs.factory.parser.ParserFactory;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.main.Server;
import com.quavovik.eibs.util.mbeans.ServerMBean;

/**
 * 测试用: 在 Server 的 JVM 里运行 main.Server, 再从标准输入读命令, 调调试器与 ServerMBean 的公开方法。
 * 应答各行以 "@@" 开头 (其余是日志), 以一行 "@@." 结束。
 */
public class DebugConsole {

	public static void main(String[] args) throws Exception {
		Thread server = new Thread(() -> Server.main(args));
		server.setDaemon(true);
		server.start();
		// Writes straight to file descriptor 1 with autoflush and UTF-8, so each reply line
		// reaches the reading process as soon as it is printed.
		PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		IDebug<AbsDef> debug = null;
		IDebugAdaptor<AbsDef> adaptor = null;
		for (String line; (line = in.readLine()) != null;) {
			String[] a = line.split(" ");
			if (a[0].equals("break")) { // break host interface transaction xpath
				AbsDef def;
				long end = System.currentTimeMillis() + 60000;
				// The server loads definitions in its own thread, so this polls every 50 ms for up
				// to 60 s; if time runs out, def is still null when passed to addAdaptor.
				while ((def = AbsDefFactory.getDef(a[4], a[2])) == null && System.currentTimeMillis() < end) {
					Thread.sleep(50);
				}
				debug = AbstractDebugFactory.createDebug(a[1], a[2], a[3]);
				adaptor = debug.addAdaptor(def);
				adaptor.turnOn();
				out.println("@@debug=" + DebugMode.singleInstance().isDebug());
			} else if (a[0].equals("wait")) { // 等到交易线程停在断点
				long end = System.currentTimeMillis() + 30000;
				// Polls every 20 ms for up to 30 s until the adaptor has a context and some thread
				// is found waiting inside Debug.suspend.
				while ((adaptor.getContext() == null || !suspended()) && System.currentTimeMillis() < end) {
					Thread.sleep(20);
				}
				// Only a missing context counts as failure here; a context with no thread seen
				// suspended still reports "suspended".
				if (adaptor.getContext() == null) {
					out.println("@@not suspended");
					out.println("@@.");
					continue;
				}
				DebugIdentity id = (DebugIdentity) adaptor.getContext().getIdentity();
				out.println("@@suspended " + id.getHostname() + " " + id.getInterfaceName() + " " + id.getTransactionId());
			} else if (a[0].equals("resume")) {
				debug.resume();
			} else if (a[0].equals("services2xml")) { // 服务定义写回 cfg/etc/services.xml (别名 services 是给 LinkedList 的)
				new BeBean2Xml().servicedef2XmlFile(new LinkedList<IServiceDef>(
						ParserFactory.getInstance(LogUtil.getLogger("services")).getServiceDefs("services")));
			} else if (a[0].equals("servers")) {
				// Prefixing every newline with "@@" makes each line of a multi-line listing count
				// as part of the reply.
				out.println("@@" + new ServerMBean().showAllServers().replace("\n", "\n@@"));
			}
			out.println("@@.");
		}
	}

	/**
	 * Scans the stack of every live thread for a frame of Debug.suspend whose thread is in the
	 * WAITING state, returning true on the first match; TIMED_WAITING does not count.
	 */
	private static boolean suspended() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement s : e.getValue()) {
				if (s.getClassName().equals("com.quavovik.eibs.core.debug.model.Debug") && s.getMethodName().equals("suspend")
						&& e.getKey().getState() == Thread.State.WAITING) {
					return true;
				}
			}
		}
		return false;
	}
}
