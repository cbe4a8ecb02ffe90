/*
 * Starts one Server JVM whose services.xml comes from ServiceConf. It defines socket services
 * (plain and MINA codecs), shortSocket services with several header layouts, and udp and init
 * services, each on its own port. start waits until every listener that should open is up. Each
 * test talks only to its own services and stops them at the end, so test order does not matter.
 * stop ends the process and deletes the generated conf.
 */
package com.quavovik.eibs.server;

import static com.quavovik.eibs.server.ServiceConf.service;
import static com.quavovik.eibs.server.ServiceConf.talk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;

/**
 * socket (SocketServerMode 与 type=mina)、shortSocket、udp、init 服务: 一个 Server JVM,
 * 每个测试方法只用自己的服务, 最后 stop 它。
 */
public class SocketServicesTest {

	/**
	 * Properties shared by every socket service, as name/value pairs.
	 */
	private static final String[] SOCK = { "request_queue_len", "10", "thread_pool_size", "4", "receive_timeout", "20000",
			"interfaceName", "svc" };

	private static Path conf;
	private static EibsProcess server;
	/**
	 * One port per service, assigned in start; udp is the only one taken from ServiceConf.udpPort.
	 */
	private static int sock, trust, cron, line, prefix, obj, mtrust, mbad, short10, short2, shortFill, shortRaw, custom, udp,
			customSplit, mtrustLocal, shortMina;

	/** socket/shortSocket 服务: 公共属性加上 port、trust_ip、transactionName 与 more */
	private static String socket(String id, String type, int port, String trustIp, String trans, String... more) {
		// Layout: the 8 shared entries, then port, trust_ip and transactionName at 8..13, then the
		// extra pairs from 14 on.
		String[] p = new String[SOCK.length + 6 + more.length];
		System.arraycopy(SOCK, 0, p, 0, SOCK.length);
		System.arraycopy(new String[] { "port", "" + port, "trust_ip", trustIp, "transactionName", trans }, 0, p,
				SOCK.length, 6);
		System.arraycopy(more, 0, p, SOCK.length + 6, more.length);
		// Each socket service is created with state on.
		return service(id, type, true, p);
	}

	@BeforeClass
	public static void start() throws Exception {
		// Sixteen TCP ports, one for each socket and shortSocket service below.
		int[] p = new int[16];
		for (int i = 0; i < p.length; i++) {
			p[i] = EibsProcess.freePort();
		}
		sock = p[0]; trust = p[1]; cron = p[2]; line = p[3]; prefix = p[4]; obj = p[5]; mtrust = p[6]; mbad = p[7];
		short10 = p[8]; short2 = p[9]; shortFill = p[10]; custom = p[11]; shortRaw = p[12];
		customSplit = p[13]; mtrustLocal = p[14]; shortMina = p[15];
		udp = ServiceConf.udpPort();
		// cron is given a cron expression that fires only in 2099, so the service is outside its
		// time window now. mbad names a codec factory that does not exist.
		String services = socket("sock", "socket", sock, "10.1.2.3,127.0.0.1", "sock")
				+ socket("trust", "socket", trust, "10.1.2.3", "sock")
				+ socket("cron", "socket", cron, "*", "sock").replace("state=\"on\"",
						"state=\"on\" expression=\"0 0 0 1 1 ? 2099\"")
				+ socket("line", "socket", line, "*", "mina", "type", "mina", "factory", "TextLineCodecFactory",
						"charset", "UTF-8")
				+ socket("prefix", "socket", prefix, "*", "mina", "type", "mina", "factory",
						"PrefixedStringCodecFactory", "charset", "UTF-8", "prefixLength", "2")
				+ socket("obj", "socket", obj, "*", "mina", "type", "mina", "factory",
						"ObjectSerializationCodecFactory")
				+ socket("mtrust", "socket", mtrust, "10.1.2.3", "mina", "type", "mina", "factory",
						"TextLineCodecFactory")
				+ socket("custom", "socket", custom, "*", "minac", "type", "mina", "factory", "CodecFactory",
						"charset", "UTF-8", "headlength", "4")
				+ socket("customSplit", "socket", customSplit, "*", "minac", "type", "mina", "factory", "CodecFactory",
						"charset", "UTF-8", "headlength", "4")
				+ socket("mtrustLocal", "socket", mtrustLocal, "10.1.2.3,127.0.0.1", "mina", "type", "mina", "factory",
						"TextLineCodecFactory")
				+ socket("mbad", "socket", mbad, "*", "mina", "type", "mina", "factory", "NoSuchFactory")
				+ socket("short10", "shortSocket", short10, "*", "short", "head_len", "4")
				+ socket("shortMina", "shortSocket", shortMina, "*", "mina", "type", "mina", "factory",
						"TextLineCodecFactory", "charset", "UTF-8")
				+ socket("short2", "shortSocket", short2, "*", "short", "type", "socket", "head_len", "4",
						"head_len_type", "2", "is_contain_head_len", "true", "fill_len", "3", "is_contain_fill_len",
						"true")
				+ socket("shortFill", "shortSocket", shortFill, "*", "short", "type", "socket", "head_len", "4",
						"fill_len", "3", "body_offset", "2")
				+ socket("shortRaw", "shortSocket", shortRaw, "*", "short", "type", "socket", "has_head", "false")
				+ service("udp", "udp", false, "port", "" + udp, "buffersize", "64", "interfaceName", "svc",
						"transactionName", "udp")
				+ service("init", "init", true, "interfaceName", "svc", "transactionName", "init");
		// The udp service is created off, so only TCP ports are waited on here.
		conf = ServiceConf.conf(services);
		server = EibsProcess.startServer(conf);
		for (int port : p) {
			// mbad never listens, so waiting on it would only time out.
			if (port != mbad) {
				assertTrue("port " + port + "\n" + server.log(), EibsProcess.waitPort(port, 30000));
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		FileUtils.deleteQuietly(conf.toFile());
	}

	private static void stopped(String id, int port) throws Exception {
		// Checks both the stop message and that the port closes within 5 seconds.
		assertEquals("service [" + id + "] stop success.", server.command("stop " + id));
		assertTrue(id, EibsProcess.waitClosed(port, 5000));
	}

	@Test
	public void socketRunsTransactionOnItsProxy() throws Exception {
		// talk's last argument equals the expected reply length in bytes, "ECHO:hello" being 10.
		assertEquals("ECHO:hello", talk(sock, "hello", 10));
		stopped("sock", sock);
	}

	@Test
	public void socketClosesUntrustedIpAndOutsideItsCronWindow() throws Exception {
		// An empty reply means the connection was closed without an answer: the IP is not on the
		// whitelist, or the time falls outside the cron window.
		assertEquals("", talk(trust, "hello", 10));
		assertEquals("", talk(cron, "hello", 10));
		stopped("trust", trust);
		stopped("cron", cron);
	}

	@Test
	public void minaCodecs() throws Exception {
		// The line codec reply is 12 bytes because é takes two bytes in UTF-8. In the prefix check
		// next, "\0\5" is a 2-byte length 5, and the reply's "\0\n" is length 10 for "ECHO:hello".
		assertEquals("ECHO:héllo\n", talk(line, "héllo\n", 12));
		// prefixLength 设置编解码两个方向的长度前缀位数
		assertEquals("\0\nECHO:hello", talk(prefix, "\0\5hello", 12));

		// 项目自己的编解码: 按 4 位长度头收齐整个报文, 应答原样发出
		assertEquals("ECHO:0005hello", talk(custom, "0005hello", 14));

		IoBuffer out = IoBuffer.allocate(64).setAutoExpand(true);
		// putObject writes a 4-byte length followed by the serialized string, the framing
		// ObjectSerializationCodecFactory reads.
		out.putObject("hello");
		out.flip();
		byte[] req = new byte[out.remaining()];
		out.get(req);
		try (Socket s = new Socket("127.0.0.1", obj)) {
			s.setSoTimeout(30000);
			s.getOutputStream().write(req);
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The reply uses the same framing, so the length is read first and then exactly that
			// many body bytes.
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			IoBuffer reply = IoBuffer.allocate(body.length + 4);
			// The length is put back in front, because getObject expects the prefix before the
			// serialized bytes.
			reply.putInt(body.length).put(body).flip();
			assertEquals("ECHO:hello", reply.getObject());
		}
		stopped("line", line);
		stopped("prefix", prefix);
		stopped("obj", obj);
		stopped("custom", custom);
	}

	@Test
	public void minaCustomCodecWaitsForTheRestOfASplitHeader() throws Exception {
		try (Socket s = new Socket("127.0.0.1", customSplit)) {
			s.setSoTimeout(30000);
			// With Nagle's algorithm off, the two writes are more likely to reach the server as
			// separate packets, which splits the 4-byte head.
			s.setTcpNoDelay(true);
			ServiceConf.send(s.getOutputStream(), "00");
			// The pause makes the decoder see "00" alone before the rest arrives.
			Thread.sleep(300);
			ServiceConf.send(s.getOutputStream(), "05hello");
			assertEquals("ECHO:0005hello", new String(ServiceConf.read(s.getInputStream(), 14), StandardCharsets.UTF_8));
		}
		stopped("customSplit", customSplit);
	}

	@Test
	public void minaWhitelistAndUnknownCodec() throws Exception {
		// 白名单之外的连接被断开; 不支持的编解码工厂使服务不监听端口
		assertEquals("", talk(mtrust, "hello\n", 12));
		// Polled only briefly: a service with an unknown codec factory never binds, so 500 ms is
		// enough.
		assertFalse(EibsProcess.waitPort(mbad, 500));
		stopped("mtrust", mtrust);
	}

	@Test
	public void minaWhitelistTrustsAListedIp() throws Exception {
		assertEquals("ECHO:hello\n", talk(mtrustLocal, "hello\n", 11));
		stopped("mtrustLocal", mtrustLocal);
	}

	/**
	 * short10 uses a 4-digit decimal head: "0005hello" is 5 body bytes, and the reply head "0010"
	 * counts the 10 bytes of "ECHO:hello".
	 */
	@Test
	public void shortSocketHeaderForms() throws Exception {
		// 不设 type 即 socket 方式; type=mina 按 factory 编解码
		assertEquals("0010ECHO:hello", talk(short10, "0005hello", 14));
		assertEquals("ECHO:hello\n", talk(shortMina, "hello\n", 11));

		// 2 进制 4 字节长度头, 长度含头长; 填充长度已含在报文长度内
		byte[] reply = talk(short2, ByteBuffer.allocate(9).putInt(9).put("hello".getBytes()).array(), 14);
		// The request head 9 counts itself (4) plus "hello" (5); the reply head 14 counts itself
		// plus 10. In the shortFill check next, head 0005 covers only "hello", 3 fill and 2 offset
		// bytes bring in "ABCDE", and the reply head 0015 is the length of "ECHO:helloABCDE".
		assertArrayEquals(ByteBuffer.allocate(14).putInt(14).put("ECHO:hello".getBytes()).array(), reply);

		// 填充 3 字节不含在长度内, 再加偏移 2 字节: 全部进入 __val; 应答头只计应答体
		assertEquals("0015ECHO:helloABCDE", talk(shortFill, "0005helloABCDE", 19));

		// 无报文头: 报文为对方结束输出前发来的全部内容, 应答写回后关闭连接
		try (Socket s = new Socket("127.0.0.1", shortRaw)) {
			s.setSoTimeout(30000);
			s.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
			// Half-closing the output marks the end of a message that has no head; without it the
			// server would keep reading.
			s.shutdownOutput();
			assertEquals("ECHO:hello", new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		stopped("short10", short10);
		stopped("short2", short2);
		stopped("shortFill", shortFill);
		stopped("shortRaw", shortRaw);
		stopped("shortMina", shortMina);
	}

	@Test
	public void udpAnswersTheSender() throws Exception {
		// The udp service was created off, so it is started here.
		assertEquals("service [udp] start success.", server.command("start udp"));
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(2000);
			byte[] b = new byte[64];
			DatagramPacket p = new DatagramPacket(b, b.length);
			// 服务在自己的线程里绑定端口: 重发直到有应答
			for (int i = 0;; i++) {
				// Sent again on each 2-second timeout, up to 16 tries, since the first datagrams
				// can arrive before the port is bound.
				s.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getLoopbackAddress(), udp));
				try {
					s.receive(p);
					break;
				} catch (SocketTimeoutException e) {
					assertTrue(i < 15);
				}
			}
			// Only p.getLength() bytes of the 64-byte buffer hold the reply.
			assertEquals("ECHO:ping", new String(b, 0, p.getLength(), StandardCharsets.UTF_8));
		}
		assertEquals("service [udp] stop success.", server.command("stop udp"));
		// After stop the UDP port can be bound again, so the service released it.
		assertTrue(ServiceConf.bindable(udp));
	}

	@Test
	public void initRunsItsTransactionAtStart() throws Exception {
		// The init service's transaction writes init.txt when the service starts.
		Path out = conf.resolve("init.txt");
		assertEquals("init done", ServiceConf.waitFile(out, 30000));
		assertEquals("service [init] stop success.", server.command("stop init"));
		// The file is deleted between stop and start, so finding it again proves the restart ran
		// the transaction a second time.
		Files.delete(out);
		assertEquals("service [init] start success.", server.command("start init"));
		assertEquals("init done", ServiceConf.waitFile(out, 30000));
	}
}
