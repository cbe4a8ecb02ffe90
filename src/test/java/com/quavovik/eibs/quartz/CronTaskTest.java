/*
 * Writes one services.xml with ten tasks, two shell scripts and a completion record for tomorrow,
 * then starts one server that all tests share. Each run of a task's transaction appends v1 and the
 * task's marker to out/<name>.txt, and finished task names go to a dated record under taskRecord.
 * Task a has no condition and keeps running, so ticks counts its marker as a clock and waits for
 * more runs before asserting that something did not happen. The tests read shared files and server
 * state, so each one asserts only on its own tasks.
 */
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
		// task takes a name, extra attributes, a marker and inner XML; noisy and _slow pass null
		// as the marker and run a script through otherprocess instead. today and next both depend
		// on pre.
		String tasks = task("run", "state=\"on\"", "r;", "") + task("off", "state=\"off\"", "f;", "")
				+ task("a", "", "a;", "") + task("after", "depencency=\"a\"", "x;", "")
				+ task("today", "depencency=\"pre\"", "t;", "")
				+ task("next", "depencency=\"pre\" date=\"1\"", "n;", "")
				+ task("once", "continueExcute=\"false\"", "o;", "")
				+ task("other", "otherprocess=\"touch other.flag\"", "p;", "")
				+ task("noisy", "otherprocess=\"sh noisy.sh\"", null, "")
				+ task("_slow", "otherprocess=\"sh slow.sh\"", null, "<property name=\"timeout\" value=\"1000\"/>\n");
		conf = TaskConf.create(TaskConf.services("off", "", tasks));
		// 错误流写满管道也不卡住任务
		TaskConf.write(conf, "noisy.sh", "head -c 200000 /dev/zero >&2\ntouch noisy.flag\n");
		// slow.sh writes start, sleeps 6 s and then writes end; with the 1000 ms timeout the test
		// expects a second start before any end.
		TaskConf.write(conf, "slow.sh", "echo start >> slow.txt\nsleep 6\necho end >> slow.txt\n");
		// Seeds tomorrow's record with pre, so only next, which uses date="1", finds its
		// dependency; today reads today's record, where pre is absent.
		TaskConf.write(conf, record(1), "pre\n");
		server = EibsProcess.startServer(conf);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		FileUtils.deleteQuietly(conf.toFile());
	}

	/** 今天加 days 天的完成记录文件 */
	static String record(int days) {
		// The L literal makes days * 86400000L a long, so days=1 adds 86 400 000 ms; the date is
		// formatted in the default time zone, so a run across midnight can see record(0) change.
		Date d = new Date(System.currentTimeMillis() + days * 86400000L);
		return "taskRecord/completed" + new SimpleDateFormat("yyyyMMdd").format(d) + ".txt";
	}

	/** 等任务 a 再跑 n 次 (作为时钟) */
	static void ticks(int n) throws Exception {
		// Takes the current count of a; markers and waits for that count plus n, so n further runs
		// of a happen after the call.
		awaitCount(conf, "out/a.txt", "a;", count(read(conf, "out/a.txt"), "a;") + n);
	}

	@Test
	public void taskRunsEverySecondAndStartsStops() throws Exception {
		// Each run appends v1r;, so two of them mean the task has run twice.
		awaitCount(conf, "out/run.txt", "v1r;", 2);
		assertTrue(read(conf, record(0)).contains("run\n"));
		String tl = server.command("tl");
		// tl lists tasks with their states, and the pattern needs run on to appear before off off.
		assertTrue(tl, tl.matches("(?s).*run\\s+on.*off\\s+off.*"));

		// 已在运行的任务再 starttask 不另起一个
		assertEquals("task [run] started", server.command("starttask run"));
		assertEquals("task [run] closed successfully", server.command("stoptask run"));
		// A second stoptask reports not started, so the answer reflects the current state rather
		// than repeating the earlier result.
		assertEquals("task [run] not started", server.command("stoptask run"));
		int n = count(read(conf, "out/run.txt"), "r;");
		ticks(3);
		// At most one extra run is allowed, for a run already under way when stoptask returned;
		// the three ticks of a give any further run time to show.
		assertTrue(count(read(conf, "out/run.txt"), "r;") <= n + 1);
		assertTrue(server.command("tl").matches("(?s).*run\\s+off.*"));

		assertEquals("task [run] started", server.command("starttask run"));
		awaitCount(conf, "out/run.txt", "r;", count(read(conf, "out/run.txt"), "r;") + 2);
		// Task off has state off and is never started by these commands, so its output file never
		// exists.
		assertFalse(Files.exists(conf.resolve("out/off.txt")));
	}

	@Test
	public void dependencyOnceAndOtherProcess() throws Exception {
		// Each task is awaited once and then ticks runs, so the negative checks below come only
		// after several more rounds of the scheduler.
		awaitCount(conf, "out/after.txt", "x;", 1);
		awaitCount(conf, "out/next.txt", "n;", 1);
		awaitCount(conf, "out/once.txt", "o;", 1);
		await("other.flag", 30000, () -> Files.exists(conf.resolve("other.flag")));
		await("noisy.flag", 30000, () -> Files.exists(conf.resolve("noisy.flag")));
		ticks(3);
		// continueExcute="false": 记录后不再运行
		assertEquals("v1o;", read(conf, "out/once.txt"));
		// 今天的记录里没有 pre; date="1" 读写明天的记录
		assertFalse(Files.exists(conf.resolve("out/today.txt")));
		// The record lists each finished task name on its own line.
		String today = read(conf, record(0));
		assertTrue(today, today.contains("a\n") && today.contains("after\n") && today.contains("once\n"));
		// other did run, since other.flag exists, yet its name is not in the record; next and
		// today are absent as well.
		assertFalse(today, today.contains("next") || today.contains("today") || today.contains("other"));
		// Tomorrow's record holds the seeded pre, with next appended after it ran under date="1".
		assertEquals("pre\nnext\n", read(conf, record(1)));
		// otherprocess 代替交易运行
		assertFalse(Files.exists(conf.resolve("out/other.txt")));
	}

	@Test
	public void underscoreTaskIsRestartedAfterTimeout() throws Exception {
		// 脚本运行 6 秒, timeout 1 秒: StopServerHandle 在第一次运行结束前 (约 3 秒时) 重新启动任务
		awaitCount(conf, "slow.txt", "start", 2);
		// Two starts and no end show that the first run was dropped before its 6 s sleep ended;
		// the server log records the break.
		assertFalse(read(conf, "slow.txt").contains("end"));
		assertTrue(server.log().contains("task break!!!"));
	}
}
