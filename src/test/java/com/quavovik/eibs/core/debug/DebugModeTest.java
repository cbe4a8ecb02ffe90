/*
 * Checks the debugger against a real socket service. The first test copies the project
 * configuration, turns DEBUG on, writes a socket service on a free port and starts DebugConsole as
 * a child process. It then drives that process through ask(), proving the client gets no reply
 * until "resume". The second test sets the same breakpoint inside the test JVM, where debug mode
 * is off, and expects the transaction to finish. connect() retries until the child's server port
 * listens.
 */
package com.quavovik.eibs.core.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.debug.model.DebugIdentity;
import com.quavovik.eibs.core.frame.AbsDefFactory;
import com.quavovik.eibs.core.model.impl.AbsDef;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.factory.parser.ParserFactory;
import com.quavovik.eibs.main.client.SocketClient;
import com.quavovik.eibs.util.LogUtil;

/**
 * sys.properties DEBUG=true 时 socket 服务的交易停在设了断点的 call 步骤, resume 后继续; 调试关闭时不停。
 * 同一个 Server JVM 里: ServerMBean.showAllServers 列出运行中的服务, 服务定义写回 XML 后仍能读入。
 */
public class DebugModeTest {

	/**
	 * XPath of the call filter in step 1 of transaction 1, used as the breakpoint.
	 */
	static final String CALL = "/root/interface/transaction[1]/step[1]/filter/call";

	/**
	 * Template in which "PORT" is replaced by a free port; it binds the socket service to
	 * interface "debug", transaction "hold".
	 */
	static final String SERVICE = "<root><services hotDeploy=\"off\" state=\"on\">"
			+ "<service id=\"debugSocket\" type=\"socket\" state=\"on\" description=\"debug socket\">"
			+ "<property name=\"port\" value=\"PORT\"/><property name=\"request_queue_len\" value=\"5\"/>"
			+ "<property name=\"thread_pool_size\" value=\"2\"/><property name=\"trust_ip\" value=\"*\"/>"
			+ "<property name=\"receive_timeout\" value=\"30000\"/><property name=\"interfaceName\" value=\"debug\"/>"
			+ "<property name=\"transactionName\" value=\"hold\"/></service></services></root>";

	@Test
	public void breakpointSuspendsTheCallStepUntilResume() throws Exception {
		Path conf = EibsProcess.copyConf(EibsProcess.projectConf());
		Path classes = Paths.get("target", "test-classes");
		FileUtils.copyFile(classes.resolve("cfg/main/debug.xml").toFile(), conf.resolve("cfg/main/debug.xml").toFile());
		String console = "com/quavovik/eibs/core/debug/DebugConsole.class";
		// The compiled console class is copied under its package path inside the copied
		// configuration, next to debug.xml.
		FileUtils.copyFile(classes.resolve(console).toFile(), conf.resolve(console).toFile());
		EibsProcess.replace(conf, "sys.properties", "DEBUG=false", "DEBUG=true");
		int port = EibsProcess.freePort();
		Files.write(conf.resolve("cfg/etc/services.xml"), SERVICE.replace("PORT", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));

		// The console hands its arguments to Server.main; standard output is piped for ask() and
		// standard error goes to server.log.
		Process p = EibsProcess.java(conf, "com.quavovik.eibs.core.debug.DebugConsole", String.valueOf(EibsProcess.freePort()))
				.redirectOutput(ProcessBuilder.Redirect.PIPE).redirectError(conf.resolve("server.log").toFile()).start();
		try {
			OutputStream cmd = p.getOutputStream();
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
			assertEquals("debug=true", ask(cmd, out, "break 127.0.0.1 debug hold " + CALL));
			assertTrue(ask(cmd, out, "servers").matches("(?s).*debugSocket\\s+on\\s+debug socket.*"));
			// Connecting to the service starts the transaction, which is expected to stop at the
			// breakpoint.
			try (Socket s = connect(port)) {
				assertEquals("suspended 127.0.0.1 debug hold", ask(cmd, out, "wait"));
				// A 300 ms read timeout proves nothing was sent while suspended; a byte or end of
				// stream both reach the AssertionError instead.
				s.setSoTimeout(300);
				InputStream in = s.getInputStream();
				try {
					in.read();
					throw new AssertionError("reply before resume");
				} catch (SocketTimeoutException e) {
					// 仍停在断点
				}
				ask(cmd, out, "resume");
				s.setSoTimeout(30000);
				// After resume the client waits up to 30 s for exactly the four bytes "DONE".
				assertEquals("DONE", new String(in.readNBytes(4), StandardCharsets.UTF_8));
			}
			// 服务定义写回 XML (指向 service.xsd), ServerMBean 再读时按发布的 schema 校验
			ask(cmd, out, "services2xml");
			assertTrue(new String(Files.readAllBytes(conf.resolve("cfg/etc/services.xml")), StandardCharsets.UTF_8)
					.contains("../etc/schema/service.xsd"));
			assertTrue(ask(cmd, out, "servers").matches("(?s).*debugSocket\\s+on\\s+debug socket.*"));
		} finally {
			// The process is killed and awaited for up to 30 s before the copied configuration is
			// deleted.
			p.destroyForcibly();
			p.waitFor(30, TimeUnit.SECONDS);
			FileUtils.deleteQuietly(conf.toFile());
		}
	}

	/** 测试 JVM 没有以 DEBUG 启动 Server: 同样的断点不让交易停下 */
	@Test
	public void withDebugOffTheBreakpointDoesNotStop() throws Exception {
		// Parsing the transaction first registers its definitions, so AbsDefFactory.getDef can
		// find the call step.
		ParserFactory.getInstance(LogUtil.getLogger("debug")).getTransactionDef("debug", "hold");
		AbsDef call = AbsDefFactory.getDef(CALL, "debug");
		AbstractDebugFactory.createDebug("127.0.0.1", "debug", "hold").addAdaptor(call).turnOn();
		assertTrue(AbstractDebugFactory.getDebbug(new DebugIdentity("127.0.0.1", "debug", "hold")).getAdaptor(call).isBreak());
		assertFalse(DebugMode.singleInstance().isDebug());
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort());
				Socket accepted = server.accept()) {
			Future<ResultMsg> f = pool.submit(new SocketClient("debug", "hold", accepted));
			assertTrue(f.get(30, TimeUnit.SECONDS).isSuccess());
			client.setSoTimeout(30000);
			assertEquals("DONE", new String(client.getInputStream().readNBytes(4), StandardCharsets.UTF_8));
		} finally {
			pool.shutdownNow();
			// Removes the debug session registered for the host, so the breakpoint does not reach
			// other tests in this JVM.
			AbstractDebugFactory.clear("127.0.0.1");
		}
	}

	static String ask(OutputStream cmd, BufferedReader out, String line) throws IOException {
		cmd.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		cmd.flush();
		StringBuilder sb = new StringBuilder();
		for (String l; !"@@.".equals(l = out.readLine());) {
			if (l == null) {
				throw new IOException("console ended");
			}
			if (l.startsWith("@@")) {
				sb.append(sb.length() > 0 ? "\n" : "").append(l.substring(2));
			}
		}
		return sb.toString();
	}

	/**
	 * Retries every 100 ms while the port is not yet listening, and rethrows the last IOException
	 * after 60 s.
	 */
	static Socket connect(int port) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
