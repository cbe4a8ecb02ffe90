/*
 * Calls ServerUtil.start and close in this JVM, with the configuration directory reached through a
 * context class loader that looks for resources there first. The single test starts and closes a
 * service, then a task by id, then edits configuration files to see hot deploy pick them up.
 * cleanUp closes every id the test uses, stops the static hot-deploy listener thread and resets
 * the static flags and loader, so nothing leaks into other tests.
 */
package com.quavovik.eibs.server.manager;

import static com.quavovik.eibs.TaskConf.await;
import static com.quavovik.eibs.TaskConf.awaitCount;
import static com.quavovik.eibs.TaskConf.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.TaskConf;
import com.quavovik.eibs.main.Server;
import com.quavovik.eibs.quartz.CronTask;
import com.quavovik.eibs.util.Serializable2FileUtil;

/**
 * 嵌入方在本进程中调用 ServerUtil.start / close; 配置目录经线程上下文类加载器找到 (getCommonURL 先查它),
 * hotDeploy="on" 时第一次调用启动 BDHotDeployListener。
 */
public class ServerUtilTest {

	private Path conf;
	/**
	 * Captured when the test instance is built, before the test replaces it, and restored in
	 * cleanUp.
	 */
	private ClassLoader saved = Thread.currentThread().getContextClassLoader();

	@After
	public void cleanUp() throws Exception {
		ServerUtil.close("echo", "service");
		ServerUtil.close("ut", "task");
		ServerUtil.close("other", "task");
		// The listener thread is static; it is interrupted, awaited for up to 10 s and cleared so
		// a later first call can start a new one.
		if (Server.bdlistener != null) {
			Server.bdlistener.interrupt();
			Server.bdlistener.join(10000);
			Server.bdlistener = null;
		}
		Serializable2FileUtil.hotDeploy = false;
		Thread.currentThread().setContextClassLoader(saved);
		if (conf != null) {
			FileUtils.deleteQuietly(conf.toFile());
		}
	}


	@Test
	public void startAndCloseServiceAndTaskWithPartnerBankReload() throws Exception {
		int port = EibsProcess.freePort();
		conf = TaskConf.create(TaskConf.services("on", TaskConf.echoService("echo", port), task("ut", "", null, "") + task("other", "", null, "")));
		// 资源先在配置目录中找, 类仍由原来的类加载器加载
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { conf.toUri().toURL() }, saved) {
			@Override
			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		});

		// 服务: args 交给交易
		ServerUtil.start("echo", "service", new Object[] { "P:" });
		assertTrue(EibsProcess.waitPort(port, 10000));
		assertEquals("P:hi", EibsProcess.talk(port, "hi"));
		ServerUtil.close("echo", "service");
		// waitPort with a 1 ms timeout fails once nothing listens, which marks the port as closed.
		await("port closed", 10000, () -> !EibsProcess.waitPort(port, 1));

		// 任务: 没有 args 属性时用调用方的 args; 只启动 id 指定的任务
		ServerUtil.start("ut", "task", new Object[] { conf.resolve("out/ut.txt").toString(), "u;" });
		assertFalse(Server.taskMap.containsKey("other"));
		// The line written per run joins the version text with the caller's "u;" argument; after
		// job.xml's #{ver} is given a B suffix, it becomes v1Bu;.
		awaitCount(conf, "out/ut.txt", "v1u;", 1);

		// BDHotDeployListener: 接口文件改后, 下一次运行用新定义
		TaskConf.replace(conf, "cfg/main/job.xml", "#{ver}", "#{ver}B");
		awaitCount(conf, "out/ut.txt", "v1Bu;", 1);

		CronTask task = Server.taskMap.get("ut");
		ServerUtil.close("ut", "task");
		// close only asks the task to end; join waits up to 10 s for its thread to finish.
		task.join(10000);
		assertFalse(task.isAlive());

		// commons.xml 改后 BDHotDeployListener 关闭并清空服务表, 由嵌入方重新启动
		ServerUtil.start("echo", "service", new Object[] { "Q:" });
		assertTrue(EibsProcess.waitPort(port, 10000));
		assertEquals("Q:hi", EibsProcess.talk(port, "hi"));
		TaskConf.replace(conf, "cfg/etc/commons.xml", "\"v1\"", "\"v2\"");
		// The commons.xml change is noticed asynchronously, so the test polls up to 30 s for the
		// echo entry to leave Server.servers.
		await("servers cleared", 30000, () -> !Server.servers.containsKey("echo"));
		assertTrue(EibsProcess.waitClosed(port, 10000));
		ServerUtil.start("echo", "service", new Object[] { "R:" });
		assertTrue(EibsProcess.waitPort(port, 10000));
		assertEquals("R:hi", EibsProcess.talk(port, "hi"));
	}
}
