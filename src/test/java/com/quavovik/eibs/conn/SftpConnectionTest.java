/*
 * Starts an embedded Apache MINA SSHD server with an SFTP subsystem before each test, rooted at a
 * temporary folder. The tests then drive "sftp" transactions against it: put/get with a password
 * or a private key, and get2/put2 with a name pattern, remote delete and local backup. Host keys
 * are checked against a known_hosts file in a fake home folder. startServer points the user.home
 * system property at that folder and stopServer restores it, so calls made after the property is
 * reset show what an unknown host key does. Assertions look at files on both sides and at return
 * codes.
 */
package com.quavovik.eibs.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quavovik.eibs.conn.ConnSupport.text;
import static com.quavovik.eibs.conn.ConnSupport.write;

import java.io.File;
import java.security.PublicKey;
import java.util.Collections;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.service.ResultMsg;

/** SftpConnection (密码 / 私钥, known_hosts 校验) 与 SftpConnection2 (正则, 备份, 删除) 对 Apache MINA SSHD 的 SFTP 子系统 */
public class SftpConnectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SshServer sshd;
	private File root;
	/**
	 * Kept as a string because it is passed straight through as a transaction argument.
	 */
	private String port;
	/**
	 * The real user.home, saved so stopServer and single tests can put it back.
	 */
	private String home;
	/**
	 * Path of the private key file that the key-based transactions receive.
	 */
	private String key;

	@Before
	public void startServer() throws Exception {
		root = tmp.newFolder("sftproot");
		File keyFile = new File(tmp.getRoot(), "id_ecdsa");
		// A fresh ECDSA 256 pair from JSch. The private half is written where the transaction can
		// read it, and the public blob is turned into a java PublicKey for the server to compare
		// against.
		KeyPair kp = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
		kp.writePrivateKey(keyFile.getPath());
		key = keyFile.getPath();
		PublicKey userKey = new ByteArrayBuffer(kp.getPublicKeyBlob()).getRawPublicKey();

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// A free port lets parallel or repeated runs avoid a fixed port.
		sshd.setPort(EibsProcess.freePort());
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only user "eibs" is accepted, with password "pw" or with the generated key; any other
		// pair fails authentication.
		sshd.setPasswordAuthenticator((u, p, s) -> "eibs".equals(u) && "pw".equals(p));
		sshd.setPublickeyAuthenticator((u, k, s) -> "eibs".equals(u) && KeyUtils.compareKeys(userKey, k));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Maps remote "/" onto root, so the remote path /a/b is root/a/b on disk.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		// Read back after start, once the server has bound the port.
		port = String.valueOf(sshd.getPort());

		// SftpConnection 与 SftpConnection2 按 ~/.ssh/known_hosts 校验主机密钥
		home = System.getProperty("user.home");
		File ssh = tmp.newFolder("home", ".ssh");
		// The first key from the generated host key provider is the one the client will see during
		// the handshake.
		PublicKey hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
		write(new File(ssh, "known_hosts"), "[127.0.0.1]:" + port + " " + PublicKeyEntry.toString(hostKey) + "\n");
		// The new home is tmp/home, the parent of .ssh, so clients that look under ~/.ssh find the
		// file written above.
		System.setProperty("user.home", ssh.getParent());
	}

	@After
	public void stopServer() throws Exception {
		// Restored before the server stops, so a failing stop cannot leave the fake home set for
		// later tests.
		System.setProperty("user.home", home);
		sshd.stop(true);
	}

	private static ResultMsg call(String trans, Object... args) {
		return ConnSupport.call("sftp", trans, args);
	}

	@Test
	public void sftpConnectionWithPasswordAndPrivateKey() throws Exception {
		File up = write(new File(tmp.getRoot(), "up.txt"), "UP");
		// 远程目录先建好: SSHD 的 mkdir 不接受 SftpConnection 逐级建目录时带的结尾 "/" (OpenSSH 接受)
		new File(root, "a/b").mkdirs();
		// Arguments are port, remote folder, remote name (empty for put), local file, password,
		// and key path (empty, so password login).
		assertTrue(call("put", port, "/a/b", "", up.getPath(), "pw", "").isSuccess());
		assertEquals("UP", text(new File(root, "a/b/up.txt")));

		File got = new File(tmp.getRoot(), "got.txt");
		// Empty password and a key path, so this download authenticates by key.
		assertTrue(call("get", port, "/a/b", "up.txt", got.getPath(), "", key).isSuccess());
		assertEquals("UP", text(got));

		// A wrong password gives 03310.
		assertEquals("03310", call("get", port, "/a/b", "up.txt", got.getPath(), "bad", "").getReturnCode());
		System.setProperty("user.home", home);
		// With the real home in place, the freshly generated host key is not in known_hosts, so
		// even the right password fails with the same 03310.
		assertEquals("03310", call("get", port, "/a/b", "up.txt", got.getPath(), "pw", "").getReturnCode());
	}

	@Test
	public void sftpConnectionReportsAMissingRemoteOrLocalFile() throws Exception {
		new File(root, "m").mkdirs();
		File got = new File(tmp.getRoot(), "got.txt");
		assertEquals("03310", call("get", port, "/m", "none.txt", got.getPath(), "pw", "").getReturnCode());
		// A missing remote file and a missing local file both map to 03310.
		assertEquals("03310", call("put", port, "/m", "", new File(tmp.getRoot(), "none.txt").getPath(), "pw", "").getReturnCode());
	}

	@Test
	public void sftpConnection2RegexDeleteAndArchive() throws Exception {
		write(new File(root, "in/a.dat"), "A");
		File c = write(new File(root, "in/c.txt"), "C");
		File local = tmp.newFolder("local");
		// Arguments are port, remote folder, local folder, regex and delete flag. Only a.dat
		// matches the regex, and "true" removes it from the server after download.
		assertTrue(call("get2", port, "/in", local.getPath(), ".*\\.dat", "true").isSuccess());
		assertEquals("A", text(new File(local, "a.dat")));
		assertFalse(new File(local, "c.txt").exists() || new File(root, "in/a.dat").exists());
		// 远程路径是单个文件
		assertTrue(call("get2", port, "/in/c.txt", local.getPath(), "", "false").isSuccess());
		// The single-file get2 above used an empty pattern and delete flag "false", so c.txt is
		// downloaded and kept on the server.
		assertEquals("C", text(new File(local, "c.txt")));
		assertTrue(c.exists());

		File out = tmp.newFolder("out");
		write(new File(out, "x.dat"), "X");
		write(new File(out, "y.txt"), "Y");
		File bak = new File(tmp.getRoot(), "bak");
		// put2 uploads only the files matching the regex, then moves each uploaded file from the
		// local folder into bak; y.txt does not match and stays unsent.
		assertTrue(call("put2", port, "/out", out.getPath(), ".*\\.dat", bak.getPath()).isSuccess());
		assertEquals("X", text(new File(root, "out/x.dat")));
		assertFalse(new File(root, "out/y.txt").exists() || new File(out, "x.dat").exists());
		assertTrue(new File(bak, "x.dat").exists());
		// 上传失败 (远程同名的是目录) 的文件留在原处, 不进备份目录
		new File(root, "out/z.dat").mkdirs();
		File z = write(new File(out, "z.dat"), "Z");
		// The failure gives 03304, and the local file is neither moved nor backed up.
		assertEquals("03304", call("put2", port, "/out", out.getPath(), ".*\\.dat", bak.getPath()).getReturnCode());
		assertTrue(z.exists() && !new File(bak, "z.dat").exists());
		// Nothing listens on a fresh free port, so the connection fails and gives 03301.
		assertEquals("03301", call("get2", EibsProcess.freePort(), "/in", local.getPath(), "", "false").getReturnCode());
		System.setProperty("user.home", home);
		// With an unknown host key, SftpConnection2 reports 03301, whereas SftpConnection reports
		// 03310.
		assertEquals("03301", call("get2", port, "/in", local.getPath(), "", "false").getReturnCode());
	}

	@Test
	public void sftpConnection2DownloadsAWholeFolderSkippingSubfolders() throws Exception {
		write(new File(root, "w/a.txt"), "A");
		write(new File(root, "w/sub/b.txt"), "B");
		File local = tmp.newFolder("wl");
		// An empty pattern takes every file in /w, but the sub folder and its contents are not
		// copied.
		assertTrue(call("get2", port, "/w", local.getPath(), "", "false").isSuccess());
		assertEquals("A", text(new File(local, "a.txt")));
		assertFalse(new File(local, "sub").exists());
	}
}
