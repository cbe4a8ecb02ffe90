/*
 * Runs the client main class in a separate process on a copy of the shipped configuration. The
 * example transaction converts a generated XML order into a pipe-delimited file, and the test
 * checks that exit code. Exit code 0 follows a successful conversion; 1 is expected both when only
 * the interface name is given and when the input file does not exist.
 */
package com.quavovik.eibs.main;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.quavovik.eibs.EibsProcess;

/** README 的 Client 启动行: 示例事务把 XML 文件转为分隔符文件; 退出码按 Client.main */
public class ClientMainTest {

	@Test
	public void runsTheExampleTransactionAndExitCodes() throws Exception {
		Path conf = EibsProcess.copyConf(EibsProcess.projectConf());
		Path in = conf.resolve("order.xml");
		Files.write(in, "<order><no>ORD1</no><customer><name>Alice</name></customer><amount>12.5</amount></order>"
				.getBytes(StandardCharsets.UTF_8));
		String client = "com.quavovik.eibs.main.Client";
		assertEquals(0, EibsProcess.run(conf, null, client, "demo", "xml2txt", in.toString(), "order.txt"));
		assertEquals("ORD1|Alice|12.5", new String(Files.readAllBytes(conf.resolve("order.txt")), StandardCharsets.UTF_8));

		assertEquals(1, EibsProcess.run(conf, null, client, "demo"));
		assertEquals(1, EibsProcess.run(conf, null, client, "demo", "xml2txt", "missing.xml", "x.txt"));
	}
}
