/*
 * Tests the socket transactions of conn_socket and socket_client against peers run in this
 * process. peer listens on an ephemeral loopback port in a daemon thread, counts each accepted
 * connection in accepted, and hands each one to its own thread that runs the given Handler.
 * stopPeer closes the listener after each test, which ends the accept loop. echo is the
 * length-header protocol most tests use. Tests set headCounted and fillCounted between calls to
 * change how peers read lengths, and heartbeat peers collect what they read in received.
 */
package com.quavovik.eibs.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.lsocket.AliveClient;
import com.quavovik.eibs.main.Client;

/** SocketClientConnection (alive), ShortSocketClientConnection (报文头, 无报文头), AliveSocketConnection (心跳), MinaClientConnection, UdpConnection */
public class SocketConnectionTest {

	/**
	 * Per-connection behaviour of a peer. The socket is closed once handle returns or throws.
	 */
	interface Handler {
		void handle(Socket s) throws Exception;
	}

	private ServerSocket server;
	private final AtomicInteger accepted = new AtomicInteger();
	/**
	 * StringBuffer because peer threads append while the test thread reads.
	 */
	private final StringBuffer received = new StringBuffer();
	private volatile boolean headCounted;
	private volatile boolean fillCounted;

	/** 对端: 每个连接一个线程 */
	private int peer(Handler h) throws Exception {
		// Backlog 50, and port 0 lets the system pick a free port.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Once stopPeer closes the listener, accept throws and the thread returns.
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					accepted.incrementAndGet();
					new Thread(() -> {
						try (Socket c = s) {
							// Any exception ends the connection quietly, for example the EOF from
							// readFully when the client closes.
							h.handle(c);
						} catch (Exception e) {
							// 连接结束
						}
					}).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** 4 字节长度头 (ASCII 十进制或二进制 int) + 报文, 回 "ECHO:" + 报文, 头同样格式; 循环直到对方关闭 */
	private void echo(Socket s) throws Exception {
		// Loops so one kept-alive connection can carry several messages.
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		while (true) {
			byte[] h = new byte[4];
			in.readFully(h);
			// A binary length for a short message starts with a zero byte, below '0'. For example
			// "0002" reads as text length 2, and bytes 00 00 00 02 read as binary length 2.
			boolean text = h[0] >= '0';
			int n = text ? Integer.parseInt(new String(h, StandardCharsets.US_ASCII)) : ByteBuffer.wrap(h).getInt();
			// When headCounted is set, the length includes the 4 header bytes, so "0006" followed
			// by "hi" reads 2 body bytes.
			byte[] body = new byte[headCounted ? n - 4 : n];
			in.readFully(body);
			byte[] rsp = ("ECHO:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// For the body "hi", rsp is "ECHO:hi" at 7 bytes, so the header is 0007, or 0011 when
			// the header is counted.
			int len = rsp.length + (headCounted ? 4 : 0);
			if (text) {
				out.write(String.format("%04d", len).getBytes(StandardCharsets.US_ASCII));
			} else {
				out.writeInt(len);
			}
			out.write(rsp);
			out.flush();
		}
	}

	@After
	public void stopPeer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	private static Object call(String trans, Object... args) {
		return ConnSupport.call("socket", trans, args).getContent();
	}

	/**
	 * The short transactions return raw bytes.
	 */
	private static String str(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void socketClientKeepsAliveSocketPerTransaction() throws Exception {
		int port = peer(this::echo);
		// Arguments: port, keep-alive flag, message. Both "true" calls share one accepted
		// connection, and the "false" call opens a second.
		assertEquals("ECHO:a", call("sock", port, "true", "a"));
		assertEquals("ECHO:中文", call("sock", port, "true", "中文"));
		assertEquals(1, accepted.get());
		assertEquals("ECHO:b", call("sock", port, "false", "b"));
		assertEquals(2, accepted.get());
	}

	@Test
	public void socketClientReadTimesOutOnAShortAnswer() throws Exception {
		// 对端只发出应答的一部分后不再发送: 读超时使事务失败, 而不是把补零的缓冲当作应答
		int port = peer(s -> {
			// Reads the 6-byte request, announces 5 body bytes but sends only "ab", then blocks.
			// The rest of the answer never arrives.
			s.getInputStream().readNBytes(6);
			s.getOutputStream().write("0005ab".getBytes(StandardCharsets.US_ASCII));
			s.getInputStream().read();
		});
		// Calls the socket_client interface directly, without the conn_ prefix.
		ResultMsg r = new Client().call("socket_client", "sock", port, "hi");
		assertFalse(String.valueOf(r.getContent()), r.isSuccess());
	}

	@Test
	public void shortSocketHeaderForms() throws Exception {
		int port = peer(this::echo);
		// Arguments: port, message, header setting, whether the length counts the header. echo
		// accepts both the "10" and the "2" header settings, since it reads either an ASCII or a
		// binary length.
		assertEquals("ECHO:hi", str(call("short", port, "hi", "10", "false")));
		assertEquals("ECHO:hi", str(call("short", port, "hi", "2", "false")));
		// headCounted must be set before the "true" call so echo takes the header out of the
		// length and adds it back in its reply.
		headCounted = true;
		assertEquals("ECHO:hi", str(call("short", port, "hi", "10", "true")));
		// No listener gives 02102.
		assertEquals("02102", ConnSupport.call("socket", "short", EibsProcess.freePort(), "hi", "10", "false").getReturnCode());
	}

	@Test
	public void shortSocketFillLength() throws Exception {
		// fill_len=3: 报文末 3 字节为填充; 不含在长度内时对端按长度头再多读 3 字节
		int port = peer(s -> {
			// Worked example for "hiABC" with the fill not counted: the header says 2, the peer
			// reads 2+3=5 bytes, and it answers header 0007 with "ECHO:hiABC". Once fillCounted is
			// set, the header says 5 and the reply header is 0010.
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] h = new byte[4];
			in.readFully(h);
			byte[] body = new byte[Integer.parseInt(new String(h, StandardCharsets.US_ASCII)) + (fillCounted ? 0 : 3)];
			in.readFully(body);
			byte[] rsp = ("ECHO:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			s.getOutputStream().write(String.format("%04d", rsp.length - (fillCounted ? 0 : 3)).getBytes(StandardCharsets.US_ASCII));
			s.getOutputStream().write(rsp);
		});
		assertEquals("ECHO:hiABC", str(new Client().call("socket_client", "shortFill", port, "hiABC", "false").getContent()));
		fillCounted = true;
		assertEquals("ECHO:hiABC", str(new Client().call("socket_client", "shortFill", port, "hiABC", "true").getContent()));
	}

	@Test
	public void shortSocketWithoutHeader() throws Exception {
		// has_head=false: 发出报文后结束输出, 应答为对方关闭连接前发来的全部内容
		int port = peer(s -> s.getOutputStream().write(("ECHO:" + new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8)));
		// readAllBytes returns only at end of stream, so the peer answers only because the
		// connection ends its output after sending.
		assertEquals("ECHO:hi", str(call("shortRaw", port, "hi")));
	}

	@Test
	public void aliveSocketSendsMessagesAndHeartbeats() throws Exception {
		int port = peer(s -> {
			byte[] b = new byte[64];
			for (int n; (n = s.getInputStream().read(b)) > 0;) {
				received.append(new String(b, 0, n, StandardCharsets.UTF_8));
			}
		});
		// 心跳间隔不可配置 (缺省 30 秒): 先以短间隔建好缓存的长连接, 事务会取用它
		AliveClient.getInstance("127.0.0.1", port, 0, null).setPeriod(100);
		// Both messages go out over the cached connection whose period was set above.
		call("alive", port, "m1;");
		call("alive", port, "m2;");
		// Waits up to 100 × 50 ms = 5 s for a first heartbeat.
		for (int i = 0; i < 100 && received.indexOf("HB") < 0; i++) {
			Thread.sleep(50);
		}
		// Expects m1;, any number of heartbeats, m2;, then at least one heartbeat, all over one
		// accepted connection.
		assertTrue(received.toString(), received.toString().matches("m1;(HB)*m2;(HB)+"));
		assertEquals(1, accepted.get());
	}

	@Test
	public void aliveSocketReconnectsAfterThePeerClosed() throws Exception {
		// 对端关闭第一个连接, 之后的连接照常接收: 写失败的事务报错, 下一个事务重新连接
		CountDownLatch closed = new CountDownLatch(1);
		int port = peer(s -> {
			// The first connection is closed at once without reading. Later ones record what they
			// receive.
			if (closed.getCount() > 0) {
				s.close();
				closed.countDown();
				return;
			}
			byte[] b = new byte[64];
			for (int n; (n = s.getInputStream().read(b)) > 0;) {
				received.append(new String(b, 0, n, StandardCharsets.UTF_8));
			}
		});
		assertTrue(ConnSupport.call("socket", "alive", port, "m1;").isSuccess());
		assertTrue(closed.await(10, TimeUnit.SECONDS));
		ResultMsg r = null;
		// Writes can still succeed for a while after the peer closed, so this retries up to 20
		// times until a call fails.
		for (int i = 0; i < 20 && (r == null || r.isSuccess()); i++) {
			r = ConnSupport.call("socket", "alive", port, "x;");
		}
		// The failed write gives 00014.
		assertEquals("00014", r.getReturnCode());
		assertTrue(ConnSupport.call("socket", "alive", port, "m2;").isSuccess());
		for (int i = 0; i < 200 && received.indexOf("m2;") < 0; i++) {
			Thread.sleep(50);
		}
		// Only m2; arrives: m1; and the x; messages went to the connection the peer closed without
		// reading.
		assertEquals("m2;", received.toString());
		// The reconnect counts as the second accepted connection.
		assertEquals(2, accepted.get());
	}

	@Test
	public void minaClientSendsALineAndGetsTheAnswer() throws Exception {
		int port = peer(s -> {
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// Reads one line and answers one newline-terminated line.
			s.getOutputStream().write(("ECHO:" + r.readLine() + "\n").getBytes(StandardCharsets.UTF_8));
		});
		assertEquals("ECHO:行", call("mina", port, "行"));
	}

	@Test
	public void udpSendsAndReceivesTheAnswer() throws Exception {
		// ISO_8859_1 maps every byte to one char and back, so the peer echoes GBK bytes unchanged.
		// Datagrams are limited to 64 bytes.
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(new byte[64], 64);
						peer.receive(p);
						byte[] rsp = ("ECHO:" + new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1))
								.getBytes(StandardCharsets.ISO_8859_1);
						peer.send(new DatagramPacket(rsp, rsp.length, p.getSocketAddress()));
					}
				} catch (Exception e) {
					// 测试结束
				}
			});
			// The thread is not a daemon. Closing the socket at the end of the try makes receive
			// throw, which ends the loop.
			t.start();
			// The udpGbk call below goes through socket_client, whose connection sends and decodes
			// GBK.
			assertEquals("ECHO:u", call("udp", peer.getLocalPort(), "u"));
			// 连接的 encoding 为 GBK: 应答按 GBK 解码
			assertEquals("ECHO:中文", new Client().call("socket_client", "udpGbk", peer.getLocalPort(), "中文").getContent());
		}
	}

	@Test
	public void minaClientGetsEachAnswerOnOneConnection() throws Exception {
		int port = peer(s -> {
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String l; (l = r.readLine()) != null;) {
				s.getOutputStream().write(("ECHO:" + l + "\n").getBytes(StandardCharsets.UTF_8));
			}
		});
		// One connection carries both lines, and the content holds the answers ECHO:one and
		// ECHO:two separated by ';'.
		assertEquals("ECHO:one;ECHO:two", call("mina2", port));
	}
}
