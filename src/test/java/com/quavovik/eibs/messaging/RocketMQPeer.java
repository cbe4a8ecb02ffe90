/*
 * Runs a RocketMQ name server and broker in a child JVM and gives the parent the name server
 * address. On the parent side, start launches this class's main with a temp data directory and the
 * topic names. It waits for the READY line in the child's log and keeps the process and directory
 * so close can kill one and delete the other. On the child side, main picks free ports, starts
 * both controllers, creates each topic and registers the broker before printing READY, so the
 * topics exist by the time start returns.
 */
package com.quavovik.eibs.messaging;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * 测试用: RocketMQ 4.9 的 name server 与 broker (Maven Central 上的 rocketmq-namesrv / rocketmq-broker),
 * 在自己的 JVM 里运行, 只监听 127.0.0.1 的空闲端口, 数据放在临时目录, 结束时进程与目录一并删除。
 */
public class RocketMQPeer implements AutoCloseable {

	private final Process process;
	private final Path home;
	public final String namesrv;

	private RocketMQPeer(Process process, Path home, String namesrv) {
		this.process = process;
		this.home = home;
		this.namesrv = namesrv;
	}

	/** 启动并建好 topics (每个 4 个队列; 不自动建 topic) */
	public static RocketMQPeer start(String... topics) throws Exception {
		Path home = Files.createTempDirectory("rocketmq");
		// Heap and direct memory are capped, and the add-opens flags give classpath code access to
		// java.nio and sun.nio.ch internals.
		List<String> jvm = Arrays.asList("-Xmx256m", "-XX:MaxDirectMemorySize=128m", "--add-opens",
				"java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED");
		List<String> args = new ArrayList<String>(Arrays.asList(topics));
		// The data directory goes first because main reads args[0] as its home and the rest as
		// topic names.
		args.add(0, home.toString());
		Path log = home.resolve("peer.log");
		Process p = Peers.java(home, jvm, RocketMQPeer.class.getName(), args.toArray(new String[0]))
				.redirectOutput(log.toFile()).start();
		RocketMQPeer peer = null;
		try {
			String out = Peers.waitFor(log, "READY ", 90000);
			String addr = out.substring(out.indexOf("READY ") + 6).trim().split("\\s")[0];
			peer = new RocketMQPeer(p, home, addr);
			return peer;
		} finally {
			// peer is still null if the wait timed out or parsing threw, so the child is killed
			// and its directory removed before the error propagates.
			if (peer == null) {
				p.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
				FileUtils.deleteQuietly(home.toFile());
			}
		}
	}

	@Override
	public void close() throws Exception {
		process.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		FileUtils.deleteQuietly(home.toFile());
	}

	/**
	 * Binding port 0 lets the OS choose a port. The socket is closed on return, so another process
	 * could take the port before it is used.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Reports whether port can be bound at this moment by binding it and closing it again.
	 */
	static boolean free(int port) {
		try (ServerSocket s = new ServerSocket()) {
			s.bind(new InetSocketAddress(port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** args: 数据目录, topic... ; 打印 "READY 127.0.0.1:<name server 端口>" */
	public static void main(String[] args) throws Exception {
		String home = args[0];
		// 同 NamesrvStartup / BrokerStartup: 请求带上版本, name server 才按新格式读 broker 的注册
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
		NamesrvConfig nc = new NamesrvConfig();
		nc.setKvConfigPath(home + File.separator + "kvConfig.json");
		nc.setConfigStorePath(home + File.separator + "namesrv.properties");
		NettyServerConfig ns = new NettyServerConfig();
		ns.setListenPort(freePort());
		NamesrvController namesrv = new NamesrvController(nc, ns);
		if (!namesrv.initialize()) {
			throw new IllegalStateException("name server did not initialize");
		}
		namesrv.start();
		// The address uses the listen port chosen before start, which is the port the name server
		// was given.
		String addr = "127.0.0.1:" + ns.getListenPort();

		// broker 还监听 端口-2 (VIP 通道); HA 端口另取
		int port = freePort();
		// Retries until the port is at least 2000 and port-2 can be bound; for example, 30000 is
		// accepted only if 29998 is free.
		while (port < 2000 || !free(port - 2)) {
			port = freePort();
		}
		BrokerConfig bc = new BrokerConfig();
		bc.setBrokerName("broker");
		bc.setBrokerIP1("127.0.0.1");
		bc.setNamesrvAddr(addr);
		// With auto-creation off, only the topics named in args exist, which RocketMQTest relies
		// on for its unknown-topic case.
		bc.setAutoCreateTopicEnable(false);
		NettyServerConfig bs = new NettyServerConfig();
		bs.setListenPort(port);
		MessageStoreConfig ms = new MessageStoreConfig();
		ms.setStorePathRootDir(home + File.separator + "store");
		ms.setStorePathCommitLog(home + File.separator + "store" + File.separator + "commitlog");
		// A 16 MiB commit log file and small consume-queue files keep the mapped files in the temp
		// directory small.
		ms.setMappedFileSizeCommitLog(16 * 1024 * 1024);
		ms.setMappedFileSizeConsumeQueue(1000 * 20);
		ms.setHaListenPort(freePort());
		BrokerController broker = new BrokerController(bc, bs, new NettyClientConfig(), ms);
		if (!broker.initialize()) {
			throw new IllegalStateException("broker did not initialize");
		}
		broker.start();
		for (int i = 1; i < args.length; i++) {
			// Each topic gets 4 read and 4 write queues, with both read and write permission.
			broker.getTopicConfigManager().updateTopicConfig(
					new TopicConfig(args[i], 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
		}
		// Registering now publishes the new topics to the name server before READY is printed.
		broker.registerBrokerAll(true, false, true);
		System.out.println("READY " + addr);
		// Flushing gets the line into the log file while the JVM keeps running, so the parent's
		// poll can see it.
		System.out.flush();
	}
}
