/*
 * Starts a local name server and broker with topics rmq and ons, then a server process whose
 * configuration holds one consumer service per topic, and sends messages through Client.call in
 * this JVM. Each service's transaction writes what it consumed to a file in the configuration
 * directory, and the tests poll that file. AfterClass null-checks server, peer and conf, so a
 * setup that failed partway still releases what it had started.
 */
package com.quavovik.eibs.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** RocketMQ 与阿里云 ONS 客户端: 本机 name server + broker (RocketMQ 4.9.7), 服务在 main.Server 的 JVM 里消费 */
public class RocketMQTest {

	private static Path logs;
	private static RocketMQPeer peer;
	private static Path conf;
	private static EibsProcess server;

	@BeforeClass
	public static void start() throws Exception {
		// 客户端日志默认写到 ~/logs: 放进临时目录
		logs = Files.createTempDirectory("logs");
		System.setProperty("rocketmq.client.logRoot", logs.toString());
		System.setProperty("ons.client.logRoot", logs.toString());
		// Only these two topics exist on the broker.
		peer = RocketMQPeer.start("rmq", "ons");
		String ns = peer.namesrv;
		// The rocketmq service subscribes to topic rmq with tag TagA only; the rocketmqons service
		// takes every tag on topic ons.
		conf = Peers.conf(Peers.service("rmqSvc", "rocketmq", "interfaceName", "rocketmq", "transactionName",
				"onMessage", "groupName", "consumer", "serverAddress", ns, "topic", "rmq", "subExpression",
				"TagA")
				+ Peers.service("onsSvc", "rocketmqons", "interfaceName", "rocketmq", "transactionName", "onOns",
						"GroupId", "GID_consumer", "AccessKey", "ak", "SecretKey", "sk", "NamesrvAddr", ns, "topic",
						"ons", "tag", "*"),
				"", "rocketmq");
		server = Peers.startServer(conf);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.close();
		}
		if (peer != null) {
			peer.close();
		}
		FileUtils.deleteQuietly(conf == null ? null : conf.toFile());
		FileUtils.deleteQuietly(logs.toFile());
	}

	@Test
	public void producerSendsAndTheRocketmqServiceConsumes() throws Exception {
		assertTrue(server.command("sl").matches("(?s).*rmqSvc\\s+on.*"));
		// The broker accepts the TagB message, but the TagA subscription filters it out, so the
		// output file holds only the TagA message checked below.
		ResultMsg r = new Client().call("rocketmq", "send", peer.namesrv, "rmq", "TagB", "not for me");
		assertEquals("SEND_OK", String.valueOf(r.getContent()));
		r = new Client().call("rocketmq", "send", peer.namesrv, "rmq", "TagA", "hello rocketmq");
		assertEquals("00000", r.getReturnCode());
		assertEquals("SEND_OK", String.valueOf(r.getContent()));
		String out = Peers.waitFor(conf.resolve("rocketmq.out"), "TagA:hello rocketmq;", 60000);
		assertEquals("TagA:hello rocketmq;", out);

		// broker 不自动建 topic: 未知 topic 无路由, 03501
		r = new Client().call("rocketmq", "send", peer.namesrv, "none", "TagA", "lost");
		// A topic the broker does not have has no route, so the send fails with 03501.
		assertEquals("03501", r.getReturnCode());
	}

	@Test
	public void onsProducerAndTheRocketmqonsService() throws Exception {
		ResultMsg r = new Client().call("rocketmq", "sendOns", peer.namesrv, "ons", "TagC", "hello ons");
		assertEquals("00000", r.getReturnCode());
		assertEquals("SEND_OK", r.getContent());
		String out = Peers.waitFor(conf.resolve("ons.out"), "hello ons@", 60000);
		// After the @ the consumer writes 32 uppercase hex characters; only their format is
		// checked.
		assertTrue(out, out.matches("hello ons@[0-9A-F]{32};"));

		// tag 必须配置
		r = new Client().call("rocketmq", "sendOns", peer.namesrv, "ons", "", "lost");
		// An empty tag is rejected with 10000.
		assertEquals("10000", r.getReturnCode());
	}
}
