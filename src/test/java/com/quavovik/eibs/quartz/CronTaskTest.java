package com.quavovik.eibs.quartz;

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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.TaskConf;

/** services.xml 的 &lt;tasks&gt;: main.Server 按 cron 表达式运行交易, 记录完成的任务, 按规则跳过 */
public class CronTaskTest {

	private static Path conf;
	private static EibsProcess server;

	@BeforeClass
	public static void start() throws Exception {
		String tasks = task("i10_run", "state=\"on\"", "r;", "") + task("i10_off", "state=\"off\"", "f;", "")
				+ task("i10_a", "", "a;", "") + task("i10_after", "depencency=\"i10_a\"", "x;", "")
				+ task("i10_today", "depencency=\"i10_pre\"", "t;", "")
				+ task("i10_next", "depencency=\"i10_pre\" date=\"1\"", "n;", "")
				+ task("i10_once", "continueExcute=\"false\"", "o;", "")
				+ task("i10_other", "otherprocess=\"touch other.flag\"", "p;", "")
				+ task("i10_noisy", "otherprocess=\"sh noisy.sh\"", null, "")
				+ task("_i10_slow", "otherprocess=\"sh slow.sh\"", null, "<property name=\"timeout\" value=\"1000\"/>\n");
		conf = TaskConf.create(TaskConf.services("off", "", tasks));
		// 错误流写满管道也不卡住任务
		TaskConf.write(conf, "noisy.sh", "head -c 200000 /dev/zero >&2\ntouch noisy.flag\n");
		TaskConf.write(conf, "slow.sh", "echo start >> slow.txt\nsleep 6\necho end >> slow.txt\n");
		TaskConf.write(conf, record(1), "i10_pre\n");
		server = EibsProcess.startServer(conf);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		FileUtils.deleteQuietly(conf.toFile());
	}

	/** 今天加 days 天的完成记录文件 */
	static String record(int days) {
		Date d = new Date(System.currentTimeMillis() + days * 86400000L);
		return "taskRecord/completed" + new SimpleDateFormat("yyyyMMdd").format(d) + ".txt";
	}

	/** 等任务 i10_a 再跑 n 次 (作为时钟) */
	static void ticks(int n) throws Exception {
		awaitCount(conf, "out/i10_a.txt", "a;", count(read(conf, "out/i10_a.txt"), "a;") + n);
	}

	@Test
	public void taskRunsEverySecondAndStartsStops() throws Exception {
		awaitCount(conf, "out/i10_run.txt", "v1r;", 2);
		assertTrue(read(conf, record(0)).contains("i10_run\n"));
		String tl = server.command("tl");
		assertTrue(tl, tl.matches("(?s).*i10_run\\s+on.*i10_off\\s+off.*"));

		// 已在运行的任务再 starttask 不另起一个
		assertEquals("task [i10_run] started", server.command("starttask i10_run"));
		assertEquals("task [i10_run] closed successfully", server.command("stoptask i10_run"));
		assertEquals("task [i10_run] not started", server.command("stoptask i10_run"));
		int n = count(read(conf, "out/i10_run.txt"), "r;");
		ticks(3);
		assertTrue(count(read(conf, "out/i10_run.txt"), "r;") <= n + 1);
		assertTrue(server.command("tl").matches("(?s).*i10_run\\s+off.*"));

		assertEquals("task [i10_run] started", server.command("starttask i10_run"));
		awaitCount(conf, "out/i10_run.txt", "r;", count(read(conf, "out/i10_run.txt"), "r;") + 2);
		assertFalse(Files.exists(conf.resolve("out/i10_off.txt")));
	}

	@Test
	public void dependencyOnceAndOtherProcess() throws Exception {
		awaitCount(conf, "out/i10_after.txt", "x;", 1);
		awaitCount(conf, "out/i10_next.txt", "n;", 1);
		awaitCount(conf, "out/i10_once.txt", "o;", 1);
		await("other.flag", 30000, () -> Files.exists(conf.resolve("other.flag")));
		await("noisy.flag", 30000, () -> Files.exists(conf.resolve("noisy.flag")));
		ticks(3);
		// continueExcute="false": 记录后不再运行
		assertEquals("v1o;", read(conf, "out/i10_once.txt"));
		// 今天的记录里没有 i10_pre; date="1" 读写明天的记录
		assertFalse(Files.exists(conf.resolve("out/i10_today.txt")));
		String today = read(conf, record(0));
		assertTrue(today, today.contains("i10_a\n") && today.contains("i10_after\n") && today.contains("i10_once\n"));
		assertFalse(today, today.contains("i10_next") || today.contains("i10_today") || today.contains("i10_other"));
		assertEquals("i10_pre\ni10_next\n", read(conf, record(1)));
		// otherprocess 代替交易运行
		assertFalse(Files.exists(conf.resolve("out/i10_other.txt")));
	}

	@Test
	public void underscoreTaskIsRestartedAfterTimeout() throws Exception {
		// 脚本运行 6 秒, timeout 1 秒: StopServerHandle 在第一次运行结束前 (约 3 秒时) 重新启动任务
		awaitCount(conf, "slow.txt", "start", 2);
		assertFalse(read(conf, "slow.txt").contains("end"));
		assertTrue(server.log().contains("task break!!!"));
	}
}
