/*
 * Starts one Server process for the whole class on a copy of the shipped conf. In the copy the
 * echo service moves to a free port and monitor start/stop run a small script. The tests then
 * check startup files, management commands sent to the admin port, the ServerMgr console, and the
 * exit command. All tests share that server, so managementCommands restarts everything it stops
 * and later tests still find echoShort and demoTask on.
 */
package com.quavovik.eibs.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;

/** README 的启动行: 在发布的 conf/ 上启动 Server, 用管理端口、ServerMgr 与 shortSocket 服务对话 */
public class ServerTest {

	private static Path conf;
	private static int echoPort;
	private static EibsProcess server;

	@BeforeClass
	public static void start() throws Exception {
		// Edits below apply to the copy, so the project's conf stays untouched.
		conf = EibsProcess.copyConf(EibsProcess.projectConf());
		echoPort = EibsProcess.freePort();
		// The echo service's port 9001 in services.xml is swapped for a free one, so the test does
		// not depend on 9001 being free.
		EibsProcess.replace(conf, "cfg/etc/services.xml", "\"9001\"", "\"" + echoPort + "\"");
		Files.write(conf.resolve("cfg/monitor.properties"), "start=monitor.sh\nstop=monitor.sh\n".getBytes());
		// The script writes its own path to monitor.out, which lets "monitor start" be checked by
		// the file's existence.
		Files.write(conf.resolve("monitor.sh"), "echo $0 > monitor.out\n".getBytes());
		server = EibsProcess.startServer(conf);
		// 服务在自己的线程里打开端口
		assertTrue(EibsProcess.waitPort(echoPort, 30000));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}


	@Test
	public void startsServicesTasksAndInterfaces() throws Exception {
		// The server records its process id in pid.properties at startup.
		assertTrue(new String(Files.readAllBytes(conf.resolve("cfg/pid.properties"))).matches("(?s).*pid=\\d+.*"));
		// sl and tl list services and tasks with their state; both are expected on.
		assertTrue(server.command("sl").matches("(?s).*echoShort\\s+on.*"));
		assertTrue(server.command("tl").matches("(?s).*demoTask\\s+on.*"));
		assertTrue(server.log().contains("init interface [demo] success."));
		assertEquals("ECHO:hello", EibsProcess.talk(echoPort, "hello"));
	}

	@Test
	public void managementCommands() throws Exception {
		// 未发完命令就断开的连接不影响后面的命令
		new Socket("127.0.0.1", server.port).close();
		// The client in the comment above connects and leaves without sending; the command that
		// follows must still get an answer.
		assertTrue(server.command("-help").contains("switch interfaceid transactionid"));
		assertEquals("No such command,please check your command !", server.command("what"));
		assertEquals("service [nope] not exist.", server.command("start nope"));
		assertEquals("task [nope] not exists", server.command("starttask nope"));

		// 已在运行的服务再 start 不另起一个, stop 后端口关闭
		assertEquals("service [echoShort] start success.", server.command("start echoShort"));
		assertEquals("service [echoShort] stop success.", server.command("stop echoShort"));
		// The stop message alone does not prove the listener closed, so the port is polled until
		// it refuses connections.
		assertTrue(EibsProcess.waitClosed(echoPort, 10000));
		assertTrue(server.command("serverlist").matches("(?s).*echoShort\\s+off.*"));
		assertEquals("service [echoShort] start success.", server.command("start echoShort"));
		// After a restart the port is waited on again, because the service opens it on its own
		// thread.
		assertTrue(EibsProcess.waitPort(echoPort, 10000));

		assertEquals("task [demoTask] closed successfully", server.command("stoptask demoTask"));
		assertTrue(server.command("tasklist").matches("(?s).*demoTask\\s+off.*"));
		assertEquals("task [demoTask] started", server.command("starttask demoTask"));

		assertEquals("services start up success", server.command("startall"));
		assertEquals("services stop success", server.command("stopall"));
		// stopall closes the echo port as well, and startall reopens it.
		assertTrue(EibsProcess.waitClosed(echoPort, 10000));
		assertEquals("services start up success", server.command("startall"));
		assertTrue(EibsProcess.waitPort(echoPort, 10000));

		assertTrue(server.command("init").startsWith("init memory:"));
		assertEquals("switch all Successful implementation.", server.command("switch all"));
		assertEquals("switch demo echo Successful implementation", server.command("switch demo echo"));
		assertEquals("switch nope echo fail", server.command("switch nope echo"));
		// After init and switch, the echo service still answers, so neither command breaks a
		// running service.
		assertEquals("ECHO:again", EibsProcess.talk(echoPort, "again"));

		assertEquals("monitor startup successed", server.command("monitor start"));
		assertTrue(Files.exists(conf.resolve("monitor.out")));
	}

	@Test
	public void serverMgrConsole() throws Exception {
		// Runs ServerMgr as its own process with host, admin port and an initial "tl"; stdin then
		// feeds "sl" and "quit". The return code is the process exit code.
		int rc = EibsProcess.run(conf, "sl\nquit\n", "com.quavovik.eibs.main.ServerMgr", "127.0.0.1",
				String.valueOf(server.port), "tl");
		String out = new String(Files.readAllBytes(conf.resolve("run.log")), StandardCharsets.UTF_8);
		assertEquals(0, rc);
		// The expected order is the tl output, then the prompt, then each typed command echoed
		// with its result.
		assertTrue(out, out.matches("(?s).*demoTask.*Please enter your command:.*cmd=sl.*echoShort.*cmd=quit.*"));
	}

	@Test
	public void exitEndsTheProcess() throws Exception {
		// Uses a second server on its own conf and port, because exit ends the process and would
		// break the shared server.
		Path other = EibsProcess.copyConf(EibsProcess.projectConf());
		EibsProcess.replace(other, "cfg/etc/services.xml", "\"9001\"", "\"" + EibsProcess.freePort() + "\"");
		try (EibsProcess p = EibsProcess.startServer(other)) {
			assertEquals("exit Interface Platform success.", p.command("exit"));
			// The process must end within 30 seconds, with exit code 0.
			assertTrue(p.process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, p.process.exitValue());
		}
	}
}
