/*
 * Base for filter tests: ok() and fail() run a transaction through a new Client and assert its
 * success or failure. root() resolves files under the class path root, and file() writes text into
 * a per-test temporary folder.
 */
package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** 过滤器测试的基类: 以 Client.call 运行 cfg/main/filter_*.xml 的事务 */
abstract class FilterTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 成功运行, 返回最后的上下文对象 */
	static Object ok(String iface, String trans, Object... args) {
		ResultMsg r = new Client().call(iface, trans, args);
		// The failure message carries the cause exception, so a failing assertion shows why.
		assertTrue(trans + ": " + r.getCauseException(), r.isSuccess());
		return r.getContent();
	}

	/** 运行失败, 返回错误码 */
	static String fail(String iface, String trans, Object... args) {
		ResultMsg r = new Client().call(iface, trans, args);
		assertEquals(trans, false, r.isSuccess());
		return r.getReturnCode();
	}

	/** 类路径根目录 (cfg/ 所在目录) 下的文件 */
	static File root(String rel) throws Exception {
		// The context class loader's resource "" gives the class path root directory.
		return new File(new File(Thread.currentThread().getContextClassLoader().getResource("").toURI()), rel);
	}

	/** 临时目录中写有 text 的文件 */
	File file(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
