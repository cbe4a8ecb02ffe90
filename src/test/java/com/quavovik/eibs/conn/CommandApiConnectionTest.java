package com.quavovik.eibs.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** CommandConnection (直接执行 / 含 * 或 | 时经 sh) 与 APIConnection */
public class CommandApiConnectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ResultMsg call(String trans, Object... args) {
		return new Client().call("i11_misc", trans, args);
	}

	@Test
	public void commandOutputAsStringOrInt() throws Exception {
		assertEquals("hello", call("cmd", "echo  hello", "string").getContent());
		assertEquals(3, call("cmd", "printf abc | wc -c", "int").getContent());
		tmp.newFile("a.txt");
		assertEquals(new File(tmp.getRoot(), "a.txt").getPath(), call("cmd", "ls " + tmp.getRoot() + "/*.txt", "string").getContent());
		// 退出码不影响结果, 错误输出也交给下一步
		ResultMsg r = call("cmd", "ls " + tmp.getRoot() + "/none", "string");
		assertTrue(r.isSuccess() && r.getContent().toString().contains("none"));
		assertEquals("00801", call("cmd", "no-such-command-i11", "string").getReturnCode());
	}

	@Test
	public void apiConnectionIsTheCurrentInstance() throws Exception {
		File log = new File(tmp.getRoot(), "api.log");
		assertTrue(call("api", log.getPath()).isSuccess());
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()), new String(Files.readAllBytes(log.toPath())));
	}
}
