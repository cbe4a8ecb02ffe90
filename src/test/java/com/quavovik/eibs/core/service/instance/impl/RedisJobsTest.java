/*
 * Starts a password-protected redis-server and a sentinel that watches it, on free local ports in
 * a temporary folder, and writes both ports to target/redis.properties before any test runs. Tests
 * drive redis_jobs transactions through Client.scall. After the class, the servers, the folder and
 * the properties file are removed. The redis-server program must be on the path.
 */
package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** Debian 的 redis-server (.ci/run 安装), 测试在空闲端口上启动一个带密码的服务和一个 sentinel */
public class RedisJobsTest {

	static Path dir;
	static Process redis, sentinel;

	static Process start(Path conf, int port, String... args) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		cmd.add("redis-server");
		cmd.add(conf.toString());
		cmd.addAll(java.util.Arrays.asList(args));
		// Runs in the temporary folder, with stdout and stderr merged into <port>.log there.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(port + ".log").toFile()).start();
		// Setup fails unless waitPort reports the port open within its 20000 ms limit.
		assertTrue("redis-server on " + port, EibsProcess.waitPort(port, 20000));
		return p;
	}

	@BeforeClass
	public static void servers() throws Exception {
		dir = Files.createTempDirectory("redis");
		int port = EibsProcess.freePort(), sport = EibsProcess.freePort();
		Path rc = dir.resolve("redis.conf"), sc = dir.resolve("sentinel.conf");
		// save "" and appendonly no turn off persistence; requirepass sets the password the
		// filters must send.
		Files.write(rc, ("bind 127.0.0.1\nport " + port + "\nrequirepass redis-pw\nsave \"\"\nappendonly no\ndir " + dir + "\n").getBytes(StandardCharsets.UTF_8));
		// Quorum 1 lets the single sentinel decide alone, and auth-pass gives it the master's
		// password.
		Files.write(sc, ("bind 127.0.0.1\nport " + sport + "\ndir " + dir + "\nsentinel monitor mymaster 127.0.0.1 " + port + " 1\n"
				+ "sentinel auth-pass mymaster redis-pw\n").getBytes(StandardCharsets.UTF_8));
		redis = start(rc, port);
		// Started after the master because its configuration monitors that port.
		sentinel = start(sc, sport, "--sentinel");
		Files.write(new File("target/redis.properties").toPath(),
				("port=" + port + "\nsentinels=127.0.0.1:" + sport + "\n").getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops the sentinel before the master it watches, waiting up to 10 s for each.
		for (Process p : new Process[] { sentinel, redis }) {
			if (p != null) {
				p.destroy();
				p.waitFor(10, TimeUnit.SECONDS);
			}
		}
		FileUtils.deleteQuietly(dir.toFile());
		new File("target/redis.properties").delete();
	}

	static ResultMsg call(String trans, Object... args) {
		return Client.scall("redis_jobs", trans, args);
	}

	@Test
	public void setAndGetStringsAndHashesWithPassword() {
		assertTrue(call("set", "k1", "v1").isSuccess());
		assertEquals("v1|v1|v1|k1|2", call("get", "k1").getContent());
		// A missing key gives null in every text part and 0 in the last.
		assertEquals("null|null|null|null|0", call("get", "nokey").getContent());
		// 服务端要求密码而过滤器没有 redispassword; hash 的 key 缺少 ",字段名"
		ResultMsg m = call("nopw", "k1");
		assertFalse(m.isSuccess());
		assertTrue(m.getCauseException().getMessage().startsWith("NOAUTH"));
		assertEquals("03001", call("badhash").getReturnCode());
	}

	@Test
	public void pooledAndSentinelConnections() {
		assertTrue(call("set", "k2", "v2").isSuccess());
		// 池中只有 1 个连接: 第二次交易能取到连接说明交易结束时已归还
		assertEquals("v2|v2", call("pools", "k2").getContent());
		assertEquals("v2|v2", call("pools", "k2").getContent());
	}
}
