/*
 * Starts one embedded, non-persistent ActiveMQ broker on a loopback port before all tests and
 * stops it after, and every test reaches it through the shared url. Client.call drives the tibco
 * interface in three ways: it sends and receives through queues with message selectors, it
 * registers a listener that writes received bodies to a file, and a separately started EibsProcess
 * server runs a tibco service on an input queue. send puts plain text or bytes messages on a queue
 * directly. Peers.waitFor polls the output files until the expected text appears.
 */
package com.quavovik.eibs.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** TIBCO EMS (替身工厂交给 ActiveMQ 客户端) 与 JMS: 内嵌 ActiveMQ 5.18 broker, 端口随机 */
public class TibcoJmsTest {

	private static BrokerService broker;
	private static String url;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("broker");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		// Port 0 lets the system choose a free port, and url is read from the connector so that
		// all tests connect to that same port.
		url = broker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
		broker.start();
		broker.waitUntilStarted();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
	}

	/** bytes: 以 BytesMessage 发送 text 的 UTF-8 字节 */
	static void send(String queue, String text, boolean bytes) throws Exception {
		Connection c = new ActiveMQConnectionFactory(url).createConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A BytesMessage is always built, but it is only sent when bytes is true; otherwise a
			// TextMessage with the same text goes out.
			BytesMessage b = s.createBytesMessage();
			b.writeBytes(text.getBytes(StandardCharsets.UTF_8));
			s.createProducer(s.createQueue(queue)).send(bytes ? b : s.createTextMessage(text));
		} finally {
			// The connection is closed even when the send throws, so a failing test leaves no open
			// connection on the broker.
			c.close();
		}
	}

	@Test
	public void tibcoConnectionAndFilterSendAndReceive() {
		// The message carries "a", which the selector k = 'a' accepts, so the body sent comes back
		// as the content.
		ResultMsg r = new Client().call("tibco", "queue", url, "tibco.q", "hello", "a", "k = 'a'");
		assertEquals("00000", r.getReturnCode());
		assertEquals("hello", r.getContent());

		// 选择器不匹配: 等到超时收到 null; 未消费的消息留在队列里
		r = new Client().call("tibco", "queue", url, "tibco.q2", "kept", "b", "k = 'a'");
		assertEquals("00000", r.getReturnCode());
		assertEquals(null, r.getContent());

		// topic 属性: 名字取 topic (TibcoProxy 的 useTopic 从未赋值, 目的地是同名队列)
		r = new Client().call("tibco", "topic", url, "tibco.t", "to topic");
		assertEquals("00000", r.getReturnCode());
		assertEquals("to topic", r.getContent());
	}

	@Test
	public void jmsFilterListensOnTheConsumer() throws Exception {
		Path out = Files.createTempFile("jms", ".txt");
		try {
			// The return code only confirms that the listener is registered, so messages are sent
			// after this call and awaited in out.
			ResultMsg r = new Client().call("tibco", "listen", url, "tibco.jms", out.toString());
			assertEquals("00000", r.getReturnCode());
			send("tibco.jms", "via listener", false);
			Peers.waitFor(out, "via listener", 10000);
			// BytesMessage: 正好是消息的字节, 长于 1024 也一样
			String body = "hello".repeat(300);
			send("tibco.jms", body, true);
			assertEquals(body, Peers.waitFor(out, body, 10000));
		} finally {
			Files.delete(out);
		}
	}

	@Test
	public void tibcoServiceRunsItsTransactionPerTextMessage() throws Exception {
		// One tibco service reads tibco.in with a pool of 2 threads and runs onMessage of
		// interface tibco; the test expects each text in tibco.out under conf.
		Path conf = Peers.conf(Peers.service("tibcoSvc", "tibco", "server_url", url, "user_name", "eibs", "queue",
				"tibco.in", "interfaceName", "tibco", "transactionName", "onMessage", "thread_pool_size", "2"),
				"", "tibco");
		try (EibsProcess server = EibsProcess.startServer(conf)) {
			// sl lists services, and (?s) lets the pattern find tibcoSvc followed by on across
			// line breaks.
			assertTrue(server.command("sl").matches("(?s).*tibcoSvc\\s+on.*"));
			send("tibco.in", "first", false);
			assertEquals("first", Peers.waitFor(conf.resolve("tibco.out"), "first", 30000));
			send("tibco.in", "second", false);
			// Waiting for "second" in the same file shows that a later message runs the
			// transaction again.
			Peers.waitFor(conf.resolve("tibco.out"), "second", 30000);
		} finally {
			FileUtils.deleteQuietly(conf.toFile());
		}
	}
}
