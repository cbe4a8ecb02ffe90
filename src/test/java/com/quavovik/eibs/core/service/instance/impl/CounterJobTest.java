/*
 * Declares two counters in the copied cfg/etc/commons.xml, SEQ and AFTER, the latter with
 * beforeStep="false". Both use the same table in an H2 file database created under the copied
 * configuration. main.Client is then run twice as separate processes on transaction
 * counter_job/next, each writing cnt.txt. The second run's values are each 2 higher than the
 * first, so counter state carries over between processes through the database file.
 */
package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;

/**
 * commons.xml 的 &lt;counters&gt; 与 EL counter('NAME'[,len]) (接口 counter_job).
 * counters 只从 cfg/etc/commons.xml 读取, 所以在复制的 conf 中以 main.Client 独立运行; H2 驱动放在 conf/lib.
 */
public class CounterJobTest {

	@Test
	public void countersDeclaredInCommons() throws Exception {
		Path conf = EibsProcess.copyConf(EibsProcess.projectConf());
		try {
			// Reads the row for one counter name with "for update", so the row stays locked while
			// it is advanced.
			String sql = "select val, stp, nam from counter_seq where nam = ? for update";
			String init = "insert into counter_seq(nam, val, stp) values(?, 2, 1)";
			EibsProcess.replace(conf, "cfg/etc/commons.xml", "<root>", "<root>\n\t<counters>\n"
					+ "\t\t<counter tblnam=\"SEQ\" sql=\"" + sql + "\" initSql=\"" + init + "\" value=\"1\"/>\n"
					+ "\t\t<counter tblnam=\"AFTER\" sql=\"" + sql + "\" initSql=\"" + init + "\" value=\"1\" beforeStep=\"false\"/>\n"
					+ "\t</counters>");
			Files.copy(Paths.get("src/test/resources/cfg/main/counter_job.xml"), conf.resolve("cfg/main/counter_job.xml"));
			// Locates the H2 driver's jar through its code source, so the same jar can be copied
			// into conf/lib.
			Path h2 = Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Files.createDirectories(conf.resolve("lib"));
			Files.copy(h2, conf.resolve("lib").resolve(h2.getFileName()));
			// The table is created up front with no rows, so the first run must go through
			// initSql.
			try (Connection c = DriverManager.getConnection("jdbc:h2:" + conf.resolve("counter"), "sa", "pw");
					Statement s = c.createStatement()) {
				s.execute("create table counter_seq(nam varchar(20) primary key, val int, stp int)");
			}
			String client = "com.quavovik.eibs.main.Client";
			// 第一次: 无记录时执行 initSql, 返回 value; 之后按 stp 递增, beforeStep=false 返回递增后的值
			assertEquals(0, EibsProcess.run(conf, null, client, "counter_job", "next"));
			assertEquals("00000001|0002|001", read(conf.resolve("cnt.txt")));
			assertEquals(0, EibsProcess.run(conf, null, client, "counter_job", "next"));
			assertEquals("00000003|0004|003", read(conf.resolve("cnt.txt")));
		} finally {
			FileUtils.deleteQuietly(conf.toFile());
		}
	}

	static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}
}
