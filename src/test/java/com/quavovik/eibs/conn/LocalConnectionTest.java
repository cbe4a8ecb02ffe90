/*
 * Runs connection transactions that need no peer through ConnSupport.call under the "misc"
 * interface. Each check reads the returned ResultMsg's success flag, return code or content, or
 * the file the transaction left behind. A TemporaryFolder gives each test method its own
 * directory, so paths passed as arguments never clash between tests.
 */
package com.quavovik.eibs.conn;

import static com.quavovik.eibs.conn.ConnSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quavovik.eibs.core.service.ResultMsg;

/** 无需对端的连接: FileConnection, CommandConnection, APIConnection */
public class LocalConnectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fixes the interface to "misc", so each call names only the transaction and its arguments.
	 */
	private static ResultMsg call(String trans, Object... args) {
		return ConnSupport.call("misc", trans, args);
	}

	@Test
	public void fileWritesAppendsAndReadsInEveryForm() throws Exception {
		File f = new File(tmp.getRoot(), "sub/a.txt");
		// One fileWrite call leaves the text twice in the file, under a "sub" folder that did not
		// exist before, so the call both creates the parent folder and appends.
		assertTrue(call("fileWrite", f.getPath(), "中文\nl2\n").isSuccess());
		assertEquals("中文\nl2\n中文\nl2\n", text(f));
		assertEquals("中文\nl2\n中文\nl2\n", call("fileRead", f.getPath(), "", "").getContent());
		// Of the four lines (中文, l2, 中文, l2), "list" mode with range "0,2" is expected to return
		// only the two "l2" lines.
		assertEquals(Arrays.asList("l2", "l2"), call("fileRead", f.getPath(), "list", "0,2").getContent());
		assertArrayEquals(Files.readAllBytes(f.toPath()), (byte[]) call("fileRead", f.getPath(), "byte", "").getContent());

		// A path that was never created must fail with 00801 rather than return empty content.
		ResultMsg missing = call("fileRead", new File(tmp.getRoot(), "none").getPath(), "", "");
		assertFalse(missing.isSuccess());
		assertEquals("00801", missing.getReturnCode());
	}

	@Test
	public void commandOutputAsStringOrInt() throws Exception {
		// Echo prints "hello" followed by a newline, yet the content equals "hello", so the
		// trailing line break is dropped in "string" mode.
		assertEquals("hello", call("cmd", "echo  hello", "string").getContent());
		// In "int" mode the output of wc -c (three bytes for "abc") comes back as the Integer 3,
		// not as a string.
		assertEquals(3, call("cmd", "printf abc | wc -c", "int").getContent());
		tmp.newFile("a.txt");
		// The glob in the command is expanded, so the command runs through a shell and not as a
		// bare executable.
		assertEquals(new File(tmp.getRoot(), "a.txt").getPath(), call("cmd", "ls " + tmp.getRoot() + "/*.txt", "string").getContent());
		// 退出码非 0 即失败, 错误输出也交给下一步
		ResultMsg r = call("cmd", "ls " + tmp.getRoot() + "/none", "string");
		assertTrue(!r.isSuccess() && r.getContent().toString().contains("none"));
		// An unknown command gets the same 00801 code as a missing file.
		assertEquals("00801", call("cmd", "no-such-command", "string").getReturnCode());
	}

	@Test
	public void apiConnectionIsTheCurrentInstance() throws Exception {
		File log = new File(tmp.getRoot(), "api.log");
		assertTrue(call("api", log.getPath()).isSuccess());
		// The api transaction is expected to write only the current four-digit year into the given
		// log.
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()), text(log));
	}
}
