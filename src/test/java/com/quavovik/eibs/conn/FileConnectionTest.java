package com.quavovik.eibs.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** FileConnection: out 覆盖/追加, in 文本/list(removeLines)/byte, 读不存在的文件 */
public class FileConnectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAppendsAndReadsInEveryForm() throws Exception {
		File f = new File(tmp.getRoot(), "sub/a.txt");
		ResultMsg w = new Client().call("i11_file", "write", f.getPath(), "中文\nl2\n");
		assertTrue(w.isSuccess());
		assertEquals("中文\nl2\n中文\nl2\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

		assertEquals("中文\nl2\n中文\nl2\n", new Client().call("i11_file", "read", f.getPath(), "", "").getContent());
		assertEquals(Arrays.asList("l2", "l2"), new Client().call("i11_file", "read", f.getPath(), "list", "0,1").getContent());
		assertArrayEquals(Files.readAllBytes(f.toPath()),
				(byte[]) new Client().call("i11_file", "read", f.getPath(), "byte", "").getContent());

		ResultMsg missing = new Client().call("i11_file", "read", new File(tmp.getRoot(), "none").getPath(), "", "");
		assertFalse(missing.isSuccess());
		assertEquals("00801", missing.getReturnCode());
	}
}
