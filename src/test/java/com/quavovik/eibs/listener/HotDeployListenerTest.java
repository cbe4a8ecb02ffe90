/*
 * Runs a real server process on a generated configuration directory and checks how it reloads
 * edited configuration files. With hot deploy on, each edit is written and the test waits for the
 * server's new updated log line, then for task output carrying the new marker. With it off, edits
 * take effect only after the init or switch management commands. Server and directory sit in
 * fields so the After method can close and delete them even when a test fails partway.
 */
package com.quavovik.eibs.listener;

import static com.quavovik.eibs.TaskConf.await;
import static com.quavovik.eibs.TaskConf.awaitCount;
import static com.quavovik.eibs.TaskConf.count;
import static com.quavovik.eibs.TaskConf.read;
import static com.quavovik.eibs.TaskConf.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.TaskConf;

/** 运行中的 main.Server 重新加载配置: hotDeploy="on" 时由 HotDeployListener 每 5 秒检查, off 时由 init / switch 命令 */
public class HotDeployListenerTest {

	private Path conf;
	private EibsProcess server;

	/**
	 * Each step is null-checked because setup may fail before the server or the directory exists.
	 */
	@After
	public void stop() throws Exception {
		if (server != null) {
			server.close();
		}
		if (conf != null) {
			FileUtils.deleteQuietly(conf.toFile());
		}
	}

	/** 改文件 (from, to 成对), 等监听器处理完 (日志 "[hot deploy]updated: name") */
	private void change(String file, String... fromTo) throws Exception {
		// Builds the log key: cfg/main/job.xml gives "[hot deploy]updated: job", while
		// cfg/etc/services.xml keeps its extension and gives "[hot deploy]updated: services.xml".
		String name = file.substring(file.lastIndexOf('/') + 1).replace(".xml", "");
		String done = "[hot deploy]updated: " + (file.startsWith("cfg/main/") ? name : name + ".xml");
		// Counting the existing lines before writing lets the wait spot a new reload even when the
		// same file was already reloaded earlier in the test.
		int n = count(server.log(), done);
		String s = read(conf, file);
		// fromTo is read in pairs, so it needs an even length. Each "from" must occur in the file,
		// so a stale pattern fails here instead of writing back an unchanged file that never
		// triggers a reload.
		for (int i = 0; i < fromTo.length; i += 2) {
			assertTrue(fromTo[i], s.contains(fromTo[i]));
			s = s.replace(fromTo[i], fromTo[i + 1]);
		}
		TaskConf.write(conf, file, s);
		await(done, 30000, () -> count(server.log(), done) > n);
	}

	@Test
	public void hotDeployOnReloadsChangedFiles() throws Exception {
		int p1 = EibsProcess.freePort(), p2 = EibsProcess.freePort();
		conf = TaskConf.create(TaskConf.services("on", TaskConf.echoService("echo", p1),
				task("h", "", "h;", "") + task("u", "", "u;", "")));
		TaskConf.write(conf, "cfg/beans/hot_bean.xml",
				"<beans><class name=\"HotBean\" package=\"hot\" type=\"class\"><argument name=\"code\" type=\"String\"/></class></beans>");
		server = EibsProcess.startServer(conf);
		// Waiting for the first run's output before any edit makes sure the later markers come
		// from reloads and not from the initial load.
		awaitCount(conf, "out/h.txt", "v1h;", 1);
		assertTrue(EibsProcess.waitPort(p1, 10000));

		// 接口文件: 下一次运行用新的定义
		change("cfg/main/job.xml", "#{ver}", "#{ver}M");
		awaitCount(conf, "out/h.txt", "v1Mh;", 1);

		// services.xml: 只重启改了的服务与任务, 启动新任务
		change("cfg/etc/services.xml", "\"" + p1 + "\"", "\"" + p2 + "\"", "\"h;\"", "\"k;\"", "</tasks>", task("n", "", "n;", "") + "</tasks>");
		// The services.xml edit moved the echo service to p2, changed h's output from h; to k; and
		// appended task n, so the checks below can tell restarted items from untouched ones.
		awaitCount(conf, "out/h.txt", "v1Mk;", 1);
		awaitCount(conf, "out/n.txt", "v1Mn;", 1);
		assertTrue(EibsProcess.waitPort(p2, 10000));
		// The old port must stop answering within half a second, which shows the service moved to
		// the new port and was not left running twice.
		assertFalse(EibsProcess.waitPort(p1, 500));
		// u was not edited, so it started only once. h started at load and again on restart, and n
		// started once, which gives the total of three.
		assertEquals(1, count(server.log(), "start task [u]"));
		assertEquals(3, count(server.log(), "start task [h]") + count(server.log(), "start task [n]"));

		// commons.xml: 关闭并重新启动全部服务与任务, 接口按新的 commons 重新解析
		change("cfg/etc/commons.xml", "\"v1\"", "\"v2\"");
		awaitCount(conf, "out/h.txt", "v2Mk;", 1);
		awaitCount(conf, "out/u.txt", "v2Mu;", 1);
		// A second start of u shows that a commons.xml change restarts even the tasks whose own
		// definition did not change.
		assertEquals(2, count(server.log(), "start task [u]"));

		// cfg/beans: 重新生成并编译 JavaBean
		TaskConf.replace(conf, "cfg/beans/hot_bean.xml", "\"code\"", "\"name\"");
		await("HotBean.class", 60000, () -> Files.exists(conf.resolve("classes/hot/HotBean.class")));
		assertTrue(read(conf, "classes/hot/HotBean.java").contains("private String name;"));

		// While hot deploy is on, the init command is refused.
		assertEquals("this action is not activated.", server.command("init"));
	}

	@Test
	public void hotDeployOffReloadsOnInitAndSwitch() throws Exception {
		conf = TaskConf.create(TaskConf.services("off", "", task("s", "", "s;", "")));
		server = EibsProcess.startServer(conf);
		awaitCount(conf, "out/s.txt", "v1s;", 1);

		TaskConf.replace(conf, "cfg/main/job.xml", "#{ver}", "#{ver}I");
		// Waits for two more runs that still carry the old marker, showing that with hot deploy
		// off the edit is not picked up by itself.
		awaitCount(conf, "out/s.txt", "v1s;", count(read(conf, "out/s.txt"), "v1s;") + 2);
		assertFalse(read(conf, "out/s.txt").contains("I"));
		assertEquals("init memory:1", server.command("init"));
		awaitCount(conf, "out/s.txt", "v1Is;", 1);

		TaskConf.replace(conf, "cfg/main/job.xml", "#{ver}I", "#{ver}S");
		assertEquals("switch job mark Successful implementation", server.command("switch job mark"));
		awaitCount(conf, "out/s.txt", "v1Ss;", 1);

		TaskConf.replace(conf, "cfg/main/job.xml", "#{ver}S", "#{ver}A");
		assertEquals("switch all Successful implementation.", server.command("switch all"));
		awaitCount(conf, "out/s.txt", "v1As;", 1);
	}
}
