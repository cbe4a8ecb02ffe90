/*
 * Runs one server whose services connect out to peers that the test plays itself. Five loopback
 * ServerSockets act as remote endpoints, and an SNMP4J agent answers every request with the fixed
 * string test agent and counts its responses in gets. The server's own listening ports come from
 * EibsProcess.freePort before services.xml is written, so the configuration and the test agree on
 * them. Services that start on are reached by connecting with retry; each test starts the others
 * with the start command and stops its services at the end, so the tests do not depend on each
 * other's order. Frames are a 4-digit length head followed by that many bytes.
 */
package com.quavovik.eibs.server;

import static com.quavovik.eibs.server.ServiceConf.read;
import static com.quavovik.eibs.server.ServiceConf.send;
import static com.quavovik.eibs.server.ServiceConf.service;
import static com.quavovik.eibs.server.ServiceConf.talk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.quavovik.eibs.EibsProcess;

/**
 * 连接对方的服务: channel、terminal、link、snmp。对方 (peer) 由测试在 127.0.0.1 上运行,
 * 服务用 start 命令启动, 最后 stop。
 */
public class PeerServicesTest {

	private static Path conf;
	private static EibsProcess server;
	private static ServerSocket chanPeer, rawPeer, termPeer, linkPeer, finPeer;
	private static Snmp agent;
	private static final AtomicInteger gets = new AtomicInteger();
	private static int chan, raw, tsend, linkRecv, snmpPort, chanDown, finRecv;

	@BeforeClass
	public static void start() throws Exception {
		chanPeer = new ServerSocket(0);
		rawPeer = new ServerSocket(0);
		termPeer = new ServerSocket(0);
		linkPeer = new ServerSocket(0);
		finPeer = new ServerSocket(0);
		for (ServerSocket s : new ServerSocket[] { chanPeer, rawPeer, termPeer, linkPeer, finPeer }) {
			// A 30 s accept timeout makes a test fail instead of hanging when the server never
			// connects out.
			s.setSoTimeout(30000);
		}
		chan = EibsProcess.freePort();
		raw = EibsProcess.freePort();
		tsend = EibsProcess.freePort();
		linkRecv = EibsProcess.freePort();
		chanDown = EibsProcess.freePort();
		finRecv = EibsProcess.freePort();
		snmpPort = ServiceConf.udpPort();
		agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + snmpPort)));
		agent.addCommandResponder(new CommandResponder() {
			@Override
			public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> e) {
				PDU pdu = e.getPDU();
				// Every requested OID gets the same OctetString, whatever it asked for.
				for (VariableBinding vb : pdu.getVariableBindings()) {
					vb.setVariable(new OctetString("test agent"));
				}
				// The request PDU is reused as the response, so the request id and its bindings
				// stay matched.
				pdu.setType(PDU.RESPONSE);
				try {
					e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
							e.getSecurityName(), e.getSecurityLevel(), pdu, e.getMaxSizeResponsePDU(),
							e.getStateReference(), new StatusInformation());
					// The count rises only after a response has gone out, and snmpPollsTheAgent
					// uses it to see whether polling stopped.
					gets.incrementAndGet();
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
				e.setProcessed(true);
			}
		});
		agent.listen();

		// chan uses 4-digit heads and runs echob on both the request and the response, so hello
		// (5) reaches the peer as ECHO:hello (10) and comes back as ECHO:ECHO:hello (15). term
		// dials the peer port given as port. link dials linkPeer and receives on linkRecv.
		String services = service("chan", "channel", true, "port", "" + chan, "destIP", "127.0.0.1", "destPort",
				"" + chanPeer.getLocalPort(), "length", "4", "request_interfaceName", "svc", "request_transactionName",
				"echob", "response_interfaceName", "svc", "response_transactionName", "echob")
				+ service("raw", "channel", true, "port", "" + raw, "destIP", "127.0.0.1", "destPort",
						"" + rawPeer.getLocalPort())
				// 对方端口没有监听
				+ service("chandown", "channel", true, "port", "" + chanDown, "destIP", "127.0.0.1", "destPort",
						"" + EibsProcess.freePort())
				+ service("term", "terminal", false, "port", "" + termPeer.getLocalPort(), "ip", "127.0.0.1",
						"length", "4", "interfaceName", "svc", "transactionName", "echob")
				+ service("tsend", "shortSocket", true, "type", "socket", "port", "" + tsend, "request_queue_len", "5",
						"thread_pool_size", "2", "trust_ip", "*", "receive_timeout", "20000", "head_len", "4",
						"interfaceName", "svc", "transactionName", "tsend")
				+ service("link", "link", false, "links",
						"127.0.0.1:" + linkPeer.getLocalPort() + ":" + linkRecv, "head_tag_len", "4", "heartbeat",
						"0000", "interval", "200", "detect", "6000", "timeout", "10000", "fin", "FIN", "interfaceName",
						"svc", "transactionName", "echob")
				// 交易 init 写 init.txt: 只在结束标记被当作请求运行时出现
				+ service("linkfin", "link", false, "links",
						"127.0.0.1:" + finPeer.getLocalPort() + ":" + finRecv, "head_tag_len", "4", "heartbeat",
						"0000", "interval", "200", "detect", "6000", "timeout", "10000", "fin", "FIN", "interfaceName",
						"svc", "transactionName", "init")
				+ service("snmp", "snmp", false, "url", "127.0.0.1:" + snmpPort, "time", "300", "oids",
						"1.3.6.1.2.1.1.5.0", "interfaceName", "svc", "transactionName", "snmp");
		conf = ServiceConf.conf(services);
		// tsend is a plain shortSocket listener, so waitPort on it shows that the server has
		// started its on services.
		server = EibsProcess.startServer(conf);
		// channel 的端口不能用 waitPort 探测: 每个连接都会转到对方 (测试用 connect 重试)
		assertTrue(server.log(), EibsProcess.waitPort(tsend, 30000));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		for (ServerSocket s : new ServerSocket[] { chanPeer, rawPeer, termPeer, linkPeer, finPeer }) {
			s.close();
		}
		agent.close();
		FileUtils.deleteQuietly(conf.toFile());
	}

	private static String frame(InputStream in) throws IOException {
		// An empty head means the peer closed, and it is returned as "" so tests can assert the
		// closure; otherwise head 0010 is followed by 10 body bytes, and the frame is returned
		// with its head.
		String len = new String(read(in, 4), StandardCharsets.UTF_8);
		return len.isEmpty() ? "" : len + new String(read(in, Integer.parseInt(len)), StandardCharsets.UTF_8);
	}

	private static Socket connect(int port) throws Exception {
		// Refused connections are retried every 100 ms, up to 150 times (about 15 s), while an
		// on-state service may still be binding.
		for (int i = 0;; i++) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(30000);
				return s;
			} catch (ConnectException e) {
				assertTrue(i < 150);
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void channelRelaysThroughRequestAndResponseTransactions() throws Exception {
		try (Socket client = connect(chan)) {
			// The client sends 0005hello, and the service runs echob on it before it forwards the
			// frame to chanPeer.
			send(client.getOutputStream(), "0005hello");
			try (Socket peer = chanPeer.accept()) {
				peer.setSoTimeout(30000);
				String req = frame(peer.getInputStream());
				assertEquals("0010ECHO:hello", req);
				// The peer echoes the frame unchanged, and the response transaction adds the
				// second ECHO:.
				send(peer.getOutputStream(), req);
				assertEquals("0015ECHO:ECHO:hello", frame(client.getInputStream()));
			}
		}
		// 无 length: 原样转发
		try (Socket client = connect(raw); Socket peer = relayed(client)) {
			send(peer.getOutputStream(), "xyz");
			assertEquals("xyz", new String(read(client.getInputStream(), 3), StandardCharsets.UTF_8));
			// Stopping raw also closes the open channel, so the client's read returns 0 bytes, and
			// waitClosed then shows that the listening port is gone.
			assertEquals("service [raw] stop success.", server.command("stop raw"));
			// 已建立的通道也关闭
			assertEquals(0, read(client.getInputStream(), 1).length);
		}
		assertTrue(EibsProcess.waitClosed(raw, 5000));
		assertEquals("service [chan] stop success.", server.command("stop chan"));
		assertTrue(EibsProcess.waitClosed(chan, 5000));
	}

	@Test
	public void channelClosesTheClientWhenTheDestinationIsDown() throws Exception {
		// 连不上对方: 关闭这个客户端, 服务继续接受下一个
		for (int i = 0; i < 2; i++) {
			try (Socket client = connect(chanDown)) {
				client.setSoTimeout(10000);
				// An empty read means the server closed this client; if it stays silent, the 10 s
				// timeout is rethrown by read and fails the test.
				assertEquals(0, read(client.getInputStream(), 1).length);
			}
		}
		assertEquals("service [chandown] stop success.", server.command("stop chandown"));
	}

	private static Socket relayed(Socket client) throws Exception {
		send(client.getOutputStream(), "abc");
		Socket peer = rawPeer.accept();
		peer.setSoTimeout(30000);
		assertEquals("abc", new String(read(peer.getInputStream(), 3), StandardCharsets.UTF_8));
		return peer;
	}

	@Test
	public void terminalAnswersItsPeerAndSendsFromEl() throws Exception {
		// term is off in the configuration, and start makes it dial termPeer.
		assertEquals("service [term] start success.", server.command("start term"));
		try (Socket peer = termPeer.accept()) {
			peer.setSoTimeout(30000);
			send(peer.getOutputStream(), "0005hello");
			// The server answers on the connection it opened itself, running echob on hello.
			assertEquals("0010ECHO:hello", frame(peer.getInputStream()));
			// 另一服务的交易经 EL terminalIsConnected/terminalSend 使用该终端
			assertEquals("0009true|true", talk(tsend, "0004ping", 13));
			// The reply above is 13 bytes (head 0009 plus 9 body bytes), and the ping that tsend
			// sent through term reaches the peer unchanged.
			assertEquals("0004ping", frame(peer.getInputStream()));
			assertEquals("service [term] stop success.", server.command("stop term"));
			// After stop term the peer reads end of stream, which frame returns as "".
			assertEquals("", frame(peer.getInputStream()));
		}
		// With term stopped, both EL calls report false: head 0011 plus 11 body bytes, 15 bytes in
		// all.
		assertEquals("0011false|false", talk(tsend, "0004ping", 15));
	}

	@Test
	public void linkCarriesFramesWithHeartbeatAndDetection() throws Exception {
		assertEquals("service [link] start success.", server.command("start link"));
		// The service sends on the connection it dials (in) and receives on linkRecv (out); the
		// test writes on out and reads the replies on in.
		try (Socket in = linkPeer.accept(); Socket out = connect(linkRecv)) {
			in.setSoTimeout(30000);
			send(out.getOutputStream(), "0005hello");
			String f;
			int heartbeats = 0;
			// A heartbeat is the frame 0000 with no body, so frame returns exactly "0000"; any
			// heartbeats before the echo are counted and skipped.
			while ((f = frame(in.getInputStream())).equals("0000")) {
				heartbeats++;
			}
			// The echo counts toward no heartbeat, so the loop below still requires two heartbeats
			// in total.
			assertEquals("0010ECHO:hello", f);
			// With interval 200, two heartbeats take about 400 ms.
			while (heartbeats < 2) {
				assertEquals("0000", new String(read(in.getInputStream(), 4), StandardCharsets.UTF_8));
				heartbeats++;
			}
			// 对方 detect 毫秒内没有数据: 服务断开链路并重建
			while (read(in.getInputStream(), 4).length > 0) {
			}
		}
		// The test sent nothing more, so after detect 6000 ms the server closed in; it then dials
		// linkPeer and listens again, and this new pair shows that the link was rebuilt.
		try (Socket in = linkPeer.accept(); Socket out = connect(linkRecv)) {
			in.setSoTimeout(30000);
			send(out.getOutputStream(), "0005again");
			String f;
			while ((f = frame(in.getInputStream())).equals("0000")) {
			}
			assertEquals("0010ECHO:again", f);
			// Stopping link closes the sending connection, and reading until empty waits for that.
			assertEquals("service [link] stop success.", server.command("stop link"));
			while (read(in.getInputStream(), 4).length > 0) {
			}
		}
	}

	@Test
	public void linkEndsOnTheFinMarkerWithoutRunningItAsARequest() throws Exception {
		assertEquals("service [linkfin] start success.", server.command("start linkfin"));
		try (Socket in = finPeer.accept(); Socket out = connect(finRecv)) {
			in.setSoTimeout(30000);
			// Sends the fin marker as a 3-byte frame; the service should forward it as it is and
			// end the link.
			send(out.getOutputStream(), "0003FIN");
			String f;
			while ((f = frame(in.getInputStream())).equals("0000")) {
			}
			// FIN comes back as 0003FIN rather than as a transaction reply.
			assertEquals("0003FIN", f);
			while (read(in.getInputStream(), 4).length > 0) {
			}
		}
		// The 3 s wait gives a wrongly started init time to write init.txt before the test checks
		// that it is absent.
		Thread.sleep(3000);
		assertFalse(Files.exists(conf.resolve("init.txt")));
		assertEquals("service [linkfin] stop success.", server.command("stop linkfin"));
	}

	@Test
	public void snmpPollsTheAgent() throws Exception {
		assertEquals("service [snmp] start success.", server.command("start snmp"));
		// The snmp transaction writes the polled values to snmp.txt, and waitFile returns them
		// once the file is not empty.
		assertEquals("values={1.3.6.1.2.1.1.5.0=test agent}", ServiceConf.waitFile(conf.resolve("snmp.txt"), 30000));
		assertEquals("service [snmp] stop success.", server.command("stop snmp"));
		// One more answer after stop is allowed, for a poll already in flight; a poller still
		// running would add more within the 1 s wait.
		int n = gets.get();
		Thread.sleep(1000);
		assertTrue(gets.get() - n <= 1);
	}
}
