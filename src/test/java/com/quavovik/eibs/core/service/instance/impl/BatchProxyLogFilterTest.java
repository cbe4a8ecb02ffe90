package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.*;

import com.google.gson.Gson;
import com.quavovik.eibs.core.service.ResultMsg;

/** BatchFilter(2) + CallableClient, ProxyFilter, packet/*, LogMonitorMenu/PageFilter: cfg/main/filter_misc.xml */
public class BatchProxyLogFilterTest extends FilterTestBase {
	/**
	 * Each fake peer blocks in accept(), so each needs its own thread. shutdownNow() after every
	 * test stops peers that are still running; the try-with-resources on each ServerSocket closes
	 * it and ends a pending accept().
	 */
	ExecutorService peers = Executors.newCachedThreadPool();

	@After
	public void stopPeers() {
		peers.shutdownNow();
	}

	/**
	 * futures is a List of Future<ResultMsg>. Each one is waited on for at most 10 seconds, and
	 * the contents are joined with a trailing ";". An empty list gives "".
	 */
	static String results(Object futures) throws Exception {
		String s = "";
		for (Object f : (List<?>) futures) {
			s += ((Future<ResultMsg>) f).get(10, TimeUnit.SECONDS).getContent() + ";";
		}
		return s;
	}

	@Test
	public void batchFiltersRunATransactionPerChunkInThePool() throws Exception {
		File f = file("a\nb\nc");
		// 每块 2 行: 子事务参数 [行列表, 起始行号, context]
		assertEquals("1:[x, y];3:[z];", results(ok("filter_misc", "batch", new ArrayList<String>(Arrays.asList("x", "y", "z")))));
		assertEquals("1:[a, b];3:[c];", results(ok("filter_misc", "batch", f.getPath())));
		assertEquals("00601", fail("filter_misc", "batch", new File(tmp.getRoot(), "none").getPath()));
		// BatchFilter2: 子事务参数 [文件, 起始行号, 行数]
		assertEquals("1+2;3+1;", results(ok("filter_misc", "batch2", f.getPath())));
		// A trailing newline adds no empty third line, so the chunks are the same as without it.
		assertEquals("1+2;3+1;", results(ok("filter_misc", "batch2", file("a\nb\nc\n").getPath())));
	}

	@Test
	public void batchFilter2FailsOnAMissingFile() {
		assertEquals("00601", fail("filter_misc", "batch2", new File(tmp.getRoot(), "none").getPath()));
	}

	@Test
	public void proxyFilterPipesOneSocketIntoAnother() throws Exception {
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			// Peer a writes and then closes. That close is the end of input that ends the proxy's
			// copy into b.
			peers.submit(() -> {
				try (Socket s = a.accept()) {
					s.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
				}
				return null;
			});
			// IOUtils.toString reads until the proxy closes its side of b. The result only arrives
			// once the whole stream has been piped.
			Future<String> got = peers.submit(() -> {
				try (Socket s = b.accept()) {
					return IOUtils.toString(s.getInputStream(), StandardCharsets.UTF_8);
				}
			});
			ok("filter_misc", "proxy", a.getLocalPort(), b.getLocalPort());
			assertEquals("hello", got.get(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void packetManagerSplitsHeaderAndBodyFromASocket() throws Exception {
		String msg = "<Head><a>1</a></Head>BODY";
		try (ServerSocket a = new ServerSocket(0)) {
			// Two accepts, because each of the two packet calls below opens one connection.
			peers.submit(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket s = a.accept()) {
						s.getOutputStream().write(msg.getBytes(StandardCharsets.UTF_8));
					}
				}
				return null;
			});
			// msg is ASCII, so its char length equals the UTF-8 byte length used as the packet
			// size.
			assertEquals("<Head><a>1</a></Head>|BODY", ok("filter_misc", "packet", a.getLocalPort(), msg.length(), "head:Head"));
			// The tag Tail is not in the message, so the split fails.
			assertEquals("04001", fail("filter_misc", "packet", a.getLocalPort(), msg.length(), "head:Tail"));
		}
	}

	@Test
	public void logMonitorMenuAndPage() throws Exception {
		String menu = "<menus><menu name=\"eibs\"><menu name=\"srv\" file=\"log/19990102/a.log\"/></menu>"
				+ "<menu name=\"x\" file=\"b.log\"/></menus>";
		assertEquals("[{\"name\":\"eibs\",\"open\":true,\"children\":[{\"name\":\"srv\",\"file\":\"log/19990102/a.log\"}]},"
				+ "{\"name\":\"x\",\"file\":\"b.log\"}]", new Gson().toJson(ok("filter_misc", "menu", file(menu).getPath())));
		assertEquals("02801", fail("filter_misc", "menu", file("<menus>").getPath()));

		// 类路径根目录下 log/yyyyMMdd/文件
		File root = root("log");
		// The query below covers 19990102..19990103 and names a.log and b.log, which matches 3
		// files. With 2 rows per page that is 2 pages, and page 2 holds only the third file.
		String[] logs = { "19990101/a.log", "19990102/a.log", "19990102/b.log", "19990103/a.log" };
		try {
			for (String l : logs) {
				FileUtils.writeStringToFile(new File(root, l), "log", StandardCharsets.UTF_8);
			}
			Map<String, String> q = new HashMap<String, String>(
					Map.of("files", "a.log,b.log", "starttime", "19990102", "endtime", "19990103", "page", "2", "rows", "2"));
			// This request answers only getParameter, looked up in q. Every other method returns
			// null.
			HttpServletRequest req = (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (o, m, a) -> "getParameter".equals(m.getName()) ? q.get(a[0]) : null);
			assertEquals("{\"total\":2,\"page\":2,\"records\":3,\"rows\":[{\"name\":\"a.log\",\"date\":\"1999/01/02\",\"size\":3,"
					+ "\"file\":\"log/19990102/a.log\"}]}", new Gson().toJson(ok("filter_misc", "page", req)));
			// q is a mutable HashMap, so the same request proxy sees the new start date.
			q.put("starttime", "19990101"); // 4 个文件每页 2 个: 2 页
			assertTrue(new Gson().toJson(ok("filter_misc", "page", req)).startsWith("{\"total\":2,\"page\":2,\"records\":4,"));
			q.put("starttime", "19990104");
			assertEquals("10000", fail("filter_misc", "page", req));
		} finally {
			for (String l : logs) {
				// Deletes each date directory, not just the file. Repeated directories are ignored
				// by deleteQuietly.
				FileUtils.deleteQuietly(new File(root, l).getParentFile());
			}
			// delete() only succeeds once the log directory is empty.
			root.delete();
		}
	}

	@Test
	public void logPageBeyondTheLastIsEmpty() throws Exception {
		File root = root("log");
		File log = new File(root, "19990105/c.log");
		try {
			FileUtils.writeStringToFile(log, "log", StandardCharsets.UTF_8);
			// One record with 1 row per page gives total 1. Page 3 lies past it, so rows is empty,
			// but the requested page number is echoed back.
			Map<String, String> q = Map.of("files", "c.log", "starttime", "19990105", "endtime", "19990105", "page", "3", "rows", "1");
			HttpServletRequest req = (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (o, m, a) -> "getParameter".equals(m.getName()) ? q.get(a[0]) : null);
			assertEquals("{\"total\":1,\"page\":3,\"records\":1,\"rows\":[]}", new Gson().toJson(ok("filter_misc", "page", req)));
		} finally {
			FileUtils.deleteQuietly(log.getParentFile());
			root.delete();
		}
	}
}
