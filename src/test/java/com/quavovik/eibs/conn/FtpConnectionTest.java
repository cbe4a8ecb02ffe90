/*
 * Runs the conn_ftp transactions against an embedded Apache FtpServer. Before each test a new
 * server listens on a free loopback port with user eibs, password pw, home in a temporary folder
 * and write permission, and after each test it is stopped. A test seeds server-side files straight
 * under root through remote, runs transactions through call and then checks files on both sides
 * along with the returned content or return code. Transactions beginning "beta" also take a type
 * argument that selects the client.
 */
package com.quavovik.eibs.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quavovik.eibs.conn.ConnSupport.text;
import static com.quavovik.eibs.conn.ConnSupport.write;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.service.ResultMsg;

/** FtpConnection, FtpConnection2 (plugin/FtpClient), FtpConnection_beta (FtpExcutor, JdkFtpExecutor) 对 Apache FtpServer */
public class FtpConnectionTest {

	/**
	 * The rule gives every test a fresh root, so remote trees and local folders never carry over
	 * from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FtpServer server;
	private File root;
	private String port;

	@Before
	public void startServer() throws Exception {
		root = tmp.newFolder("ftproot");
		// The free port is kept as a string because most transactions take it as their first
		// argument.
		port = String.valueOf(EibsProcess.freePort());
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(Integer.parseInt(port));
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("eibs");
		user.setPassword("pw");
		user.setHomeDirectory(root.getPath());
		// WritePermission lets the user upload, create directories, rename and delete. Without it
		// the put, archive and delete checks below would fail.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		sf.getUserManager().save(user);
		server = sf.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Writes straight into the server's home, bypassing FTP. FileUtils creates any missing parent
	 * folders, so a path such as "in/a.txt" needs no mkdirs.
	 */
	private File remote(String path, String text) throws Exception {
		return write(new File(root, path), text);
	}

	private static ResultMsg call(String trans, Object... args) {
		return ConnSupport.call("ftp", trans, args);
	}

	@Test
	public void ftpConnectionGetsAndPuts() throws Exception {
		remote("in/a.txt", "A");
		remote("in/b.txt", "B");
		File local = tmp.newFolder("local");
		// Given a file name, get downloads that one file into the local folder and returns its
		// name as the content.
		assertEquals("a.txt", call("get", port, "/in", "a.txt", local.getPath()).getContent());
		assertEquals("A", text(new File(local, "a.txt")));

		// An empty name downloads every file in /in and returns the names as a String[]. The names
		// are sorted first so the check does not depend on the server's listing order.
		String[] all = (String[]) call("get", port, "/in", "", local.getPath()).getContent();
		Arrays.sort(all);
		assertArrayEquals(new String[] { "a.txt", "b.txt" }, all);
		// getMatch with "b" returns only b.txt of the two files.
		assertArrayEquals(new String[] { "b.txt" }, (String[]) call("getMatch", port, "/in", "b", local.getPath()).getContent());

		File up = write(tmp.newFile("up.txt"), "UP");
		// Neither /u nor /u/v exists yet, so this checks that put creates each missing level
		// before storing the file.
		assertTrue(call("put", port, "/u/v", "up.txt", up.getPath()).isSuccess());
		assertEquals("UP", text(new File(root, "u/v/up.txt")));

		// A newly taken free port has no listener, so the connect fails and the expected return
		// code is 01207.
		assertEquals("01207", call("get", EibsProcess.freePort(), "/in", "a.txt", local.getPath()).getReturnCode());
	}

	@Test
	public void ftpConnectionPutsANamedFileOfAFolderAndReportsAMissingOne() throws Exception {
		File dir = tmp.newFolder("updir");
		write(new File(dir, "n.txt"), "N");
		// The local path is a folder here, and the name picks the file inside it.
		assertTrue(call("put", port, "/n", "n.txt", dir.getPath()).isSuccess());
		assertEquals("N", text(new File(root, "n/n.txt")));
		// When the named file is not in the given path, the expected return code is 00021.
		assertEquals("00021", call("put", port, "/n", "none.txt", new File(dir, "none.txt").getPath()).getReturnCode());
	}

	@Test
	public void ftpConnectionGetsInBinaryModeAndReportsAMissingDirectory() throws Exception {
		// A text-mode transfer could rewrite the CRLF line ending, so identical bytes on arrival
		// show a binary transfer.
		remote("bin/crlf.dat", "A\r\nB");
		File local = tmp.newFolder("local");
		assertTrue(call("get", port, "/bin", "crlf.dat", local.getPath()).isSuccess());
		assertEquals("A\r\nB", text(new File(local, "crlf.dat")));
		// A remote directory that does not exist gives 01204.
		assertEquals("01204", call("get", port, "/none", "crlf.dat", local.getPath()).getReturnCode());
	}

	@Test
	public void ftpConnection2RegexControlFilesArchiveDeleteAndUpload() throws Exception {
		remote("in/a.dat", "A");
		File b = remote("in/b.dat", "B");
		File c = remote("in/c.txt", "C");
		remote("ctl/b.ok", "");
		File local = tmp.newFolder("local");
		// a.dat 下载并移到 /arc; b.dat 有控制文件: 不下载不移动; c.txt 不匹配
		ResultMsg r = call("get2", port, "/in", local.getPath(), ".*\\.dat", "/ctl", ".*\\.ok", "/arc", "false");
		// Arguments of get2: port, remote dir, local dir, file regex, control dir, control regex,
		// archive dir, delete flag. The content lists both regex matches, including b.dat even
		// though b.dat was left in place, so it is not limited to the files that were downloaded.
		assertEquals(Arrays.asList("a.dat", "b.dat"), r.getContent());
		assertEquals("A", text(new File(local, "a.dat")));
		assertFalse(new File(local, "b.dat").exists());
		assertEquals("A", text(new File(root, "arc/a.dat")));
		assertTrue(b.exists() && c.exists() && !new File(root, "in/a.dat").exists());

		// 远程路径是文件, 下载后删除
		assertEquals(Collections.singletonList("c.txt"), call("get2", port, "/in/c.txt", local.getPath(), "", "", "", "", "true").getContent());
		// With empty regex, control and archive arguments, the content is a one-element list
		// holding the file's name.
		assertEquals("C", text(new File(local, "c.txt")));
		assertFalse(c.exists());
		// A missing remote path gives 01211.
		assertEquals("01211", call("get2", port, "/none", local.getPath(), "", "", "", "", "false").getReturnCode());

		File out = tmp.newFolder("out");
		write(new File(out, "x.dat"), "X");
		write(new File(out, "y.txt"), "Y");
		File bak = new File(tmp.getRoot(), "bak");
		// Arguments of put2: port, remote dir, local dir, regex, backup dir. Only x.dat matches,
		// and after uploading it is moved into bak, which did not exist before the call.
		assertTrue(call("put2", port, "/out", out.getPath(), ".*\\.dat", bak.getPath()).isSuccess());
		assertEquals("X", text(new File(root, "out/x.dat")));
		assertFalse(new File(root, "out/y.txt").exists());
		assertTrue(new File(bak, "x.dat").exists() && !new File(out, "x.dat").exists());
	}

	@Test
	public void ftpConnection2UploadsAFolderWithTwoSubfolders() throws Exception {
		File out = tmp.newFolder("out");
		write(new File(out, "d/s1/x.txt"), "X");
		write(new File(out, "d/s2/y.txt"), "Y");
		write(new File(out, "d/f.txt"), "F");
		// With an empty regex and no backup dir, put2 uploads the whole local tree and recreates
		// d, d/s1 and d/s2 under /o.
		assertTrue(call("put2", port, "/o", out.getPath(), "", "").isSuccess());
		assertEquals("X", text(new File(root, "o/d/s1/x.txt")));
		assertEquals("Y", text(new File(root, "o/d/s2/y.txt")));
		assertEquals("F", text(new File(root, "o/d/f.txt")));
	}

	@Test
	public void ftpConnectionBetaWithCommonsNetAndJdkClients() throws Exception {
		remote("b/f1.txt", "F1");
		remote("b/sub/f2.txt", "F2");
		File local = new File(tmp.getRoot(), "bl");
		// FtpExcutor: 整个目录下载, 远程文件移到备份目录
		assertTrue(call("betaIn", port, "aph", "/b", local.getPath(), "", "/barc").isSuccess());
		// Arguments of betaIn/betaOut: port, type, remote dir, local path, name, backup dir. The
		// local folder bl did not exist, and the archive /barc mirrors the remote tree, sub
		// included.
		assertEquals("F1", text(new File(local, "f1.txt")));
		assertEquals("F2", text(new File(local, "sub/f2.txt")));
		assertEquals("F2", text(new File(root, "barc/sub/f2.txt")));
		assertTrue(new File(root, "barc/f1.txt").exists());
		assertFalse(new File(root, "b/f1.txt").exists() || new File(root, "b/sub/f2.txt").exists());

		// Uploads the just-downloaded tree back to /bup, subfolder included, with no backup.
		assertTrue(call("betaOut", port, "aph", "/bup", local.getPath(), "", "").isSuccess());
		assertEquals("F1", text(new File(root, "bup/f1.txt")));
		assertEquals("F2", text(new File(root, "bup/sub/f2.txt")));

		// JdkFtpExecutor (type=sun): 单个文件上传再下载
		assertTrue(call("betaOut", port, "sun", "/bup", new File(local, "f1.txt").getPath(), "jdk.txt", "").isSuccess());
		// With a single local file and the name jdk.txt, the sun client stores the upload under
		// that new name.
		assertEquals("F1", text(new File(root, "bup/jdk.txt")));
		File got = new File(tmp.getRoot(), "jdk/got.txt");
		// The local path is a file inside the missing folder jdk, so the sun download creates the
		// parent folder itself.
		assertTrue(call("betaIn", port, "sun", "/bup/sub", got.getPath(), "f2.txt", "").isSuccess());
		assertEquals("F2", text(got));
	}

	@Test
	public void ftpConnectionBetaJdkDownloadsToAPlainFileName() throws Exception {
		remote("j/j.txt", "J");
		// 本地路径只有文件名: 写到工作目录
		File got = new File("ftp-jdk-plain.txt");
		// A path with no folder part resolves against the working directory. The finally block
		// deletes the file so nothing is left there after the test.
		try {
			assertTrue(call("betaIn", port, "sun", "/j", got.getPath(), "j.txt", "").isSuccess());
			assertEquals("J", text(got));
		} finally {
			got.delete();
		}
	}

	@Test
	public void ftpConnectionBetaReportsAnUploadTheServerRefuses() throws Exception {
		// 远程已有同名目录, 服务器拒收 f.txt
		new File(root, "busy/f.txt").mkdirs();
		// mkdirs above makes busy/f.txt itself a directory, so the upload of the file f.txt cannot
		// replace it, and the expected code is 01204.
		File local = tmp.newFolder("bo");
		write(new File(local, "f.txt"), "F");
		assertEquals("01204", call("betaOut", port, "aph", "/busy", local.getPath(), "", "").getReturnCode());
	}

	@Test
	public void ftpConnectionBetaDownloadsInBinaryMode() throws Exception {
		remote("c/crlf.dat", "A\r\nB");
		File local = new File(tmp.getRoot(), "cl");
		// The same binary check as with the other connection, here through the client chosen by
		// type aph.
		assertTrue(call("betaIn", port, "aph", "/c", local.getPath(), "", "").isSuccess());
		assertEquals("A\r\nB", text(new File(local, "crlf.dat")));
	}
}
