/*
 * Calls transactions of the outside interface in this JVM through Client.call and checks return
 * codes and content. The cases are a queue connection to a port where nothing listens, echo calls
 * with three buffer types, push requests, and a market-data session given a snapshot by hand. The
 * last test starts a separate JVM running HostPlatform and matches what it prints.
 */
package com.quavovik.eibs.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;
import com.quavovik.eibs.server.manager.StreamImpl;

import cmdsimix.client.core.ImixSession;
import imix.Group;
import imix.imix10.MarketDataSnapshotFullRefresh;

import org.sss.common.model.IStream;

/** IBM MQ (无队列管理器), Tuxedo / 个推 / CFETS IMIX 替身 */
public class OutsideSystemsTest {

	static ResultMsg call(String trans, Object... args) {
		return new Client().call("outside", trans, args);
	}

	@Test
	public void mqConnectionWithoutQueueManagerFails01701() throws Exception {
		// A freshly freed port has no listener, so the connection fails and the call returns
		// 01701.
		assertEquals("01701", call("mq", String.valueOf(EibsProcess.freePort())).getReturnCode());
	}

	@Test
	public void tuxedoBuffersThroughTheEchoDomain() {
		String jndi = "java.naming.factory.initial";
		// The initial-context factory is set only for these calls and cleared in finally, so the
		// last call in this test runs without it.
		System.setProperty(jndi, "weblogic.jndi.WLInitialContextFactory");
		try {
			assertEquals("Alice/12.5", call("fml", "ECHO", "Alice", "12.5", "167772162").getContent());
			assertEquals("hello", call("string", "ECHO", "hello").getContent());
			assertEquals("字节", call("carray", "ECHO", "字节").getContent());
			// 回复里没有的 FML32 字段: 01101; 没有服务名: TPException 02602
			assertEquals("01101", call("fml", "ECHO", "Alice", "1", "167772163").getReturnCode());
			assertEquals("02602", call("string", "", "x").getReturnCode());
		} finally {
			System.clearProperty(jndi);
		}
		// 没有 JNDI 初始上下文: 02601
		assertEquals("02601", call("string", "ECHO", "x").getReturnCode());
	}

	@Test
	public void getuiPushToListAndToApp() {
		assertEquals("ok", call("push", "ToList", "secret", Arrays.asList("cid1", "cid2")).getContent());
		assertEquals("ok", call("push", "ToApp", "secret", Arrays.asList("cid1")).getContent());
		// 鉴权不成: 连接失败, 结果 false
		assertEquals(false, call("push", "ToList", "", Arrays.asList("cid1")).getContent());
	}

	@Test
	public void imixSnapshotRunsTheConfiguredTransaction() throws Exception {
		Path out = Paths.get("target", "imix.out");
		// Removing old output first keeps the wait below from matching a line left by an earlier
		// run.
		out.toFile().delete();
		String path = Paths.get("target", "test-classes", "imix").toAbsolutePath().toString();
		// Starting the listener with the configuration under target/test-classes/imix creates a
		// session, which is then looked up by the same user and market names.
		assertEquals("00000", call("listen", path, "u1", "FX").getReturnCode());
		ImixSession session = ImixSession.lookupSession("u1", "FX");
		assertTrue(session.isStarted());
		// 登录后发出广播与刷新两个请求
		assertEquals(3, session.getExpectedSenderNum());

		// 对方发来快照: 行情条目成为 List<Map>, 与市场、债券代码一起交给配置的交易
		MarketDataSnapshotFullRefresh snapshot = new MarketDataSnapshotFullRefresh();
		Group types = new Group(10178, 10177);
		types.setString(10177, "1");
		types.setString(10176, "CNYFX");
		snapshot.addGroup(types);
		Group sym = new Group(146, 48);
		sym.setString(48, "USD/CNY");
		snapshot.addGroup(sym);
		for (String px : new String[] { "7.10", "7.12" }) {
			Group entry = new Group(268, 269);
			entry.setString(269, "0");
			entry.setString(270, px);
			snapshot.addGroup(entry);
		}
		// next returns true when the session accepts the message.
		assertTrue(session.next(snapshot));
		// The expected line joins the market, the symbol, the entry count (two prices give 2) and
		// the last price, 7.12.
		assertEquals("CNYFX/USD/CNY/2/7.12", Peers.waitFor(out, "7.12", 30000));

		// 对方登出后, Reconnect 重新登录并再发两个请求
		session.stop();
		new com.quavovik.eibs.imix.Reconnect(session, org.apache.log4j.Logger.getLogger("imix")).reconnect();
		assertTrue(session.isStarted());
		assertEquals(3, session.getExpectedSenderNum());
		// Deleting the output again leaves nothing for a later run to match early.
		out.toFile().delete();
	}

	@Test
	public void hostPlatformStartsAndStopsThroughIState() throws Exception {
		Path conf = Peers.conf(Peers.service("initSvc", "init", "interfaceName", "outside", "transactionName",
				"initMark"), "<task id=\"markTask\" state=\"on\"><property name=\"expression\" value=\"* * * * * ?\"/>"
						+ "<property name=\"interfacename\" value=\"outside\"/>"
						+ "<property name=\"transname\" value=\"taskMark\"/></task>", "outside");
		try {
			// The child reuses the JVM arguments from run.jvm.args, so that property must be set
			// or the trim call throws.
			Process p = Peers.java(conf, Arrays.asList(System.getProperty("run.jvm.args").trim().split("\\s+")),
					HostPlatform.class.getName()).start();
			// Reading all output before waiting drains the pipe, so the child cannot block on a
			// full buffer. The read ends when the child exits and closes the stream.
			String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
			assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
			// Expected order: the service is registered and then gone, the task is started and
			// running, and then it is stopped.
			assertTrue(out, out.matches("(?s).*service true\\s+service false.*task true true.*task false.*"));
		} finally {
			FileUtils.deleteQuietly(conf.toFile());
		}

		// 交给宿主的 IStream
		IStream s = new StreamImpl(new ByteArrayInputStream("abc".getBytes()));
		assertEquals("abc", IOUtils.toString(((StreamImpl) s).getInputStream(), StandardCharsets.UTF_8));
		// Once the stream has been read to the end, isEmpty reports true.
		assertTrue(((StreamImpl) s).isEmpty());
	}
}
