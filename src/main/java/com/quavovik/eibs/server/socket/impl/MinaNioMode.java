/*
 * Runs a MINA NIO socket server and hands each decoded message to a MinaClient that invokes one
 * configured interface and transaction. A Builder collects the settings, with the port and backlog
 * required up front. startup builds and initialises the server, applies the IP trust list,
 * installs the codec and worker-pool filters and the handler, then starts listening. close stops
 * the server and relies on startup having assigned it.
 */
package com.quavovik.eibs.server.socket.impl;

import com.quavovik.eibs.core.debug.model.DebugIdentity;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.threadpool.NamedThreadFactory;
import com.quavovik.eibs.extension.mina.handle.NioProcessHandler;
import com.quavovik.eibs.extension.mina.server.MinaNioServer;
import com.quavovik.eibs.main.client.MinaClient;
import com.quavovik.eibs.server.IServerInstance;
import com.quavovik.eibs.server.socket.IServerMode;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;

public class MinaNioMode implements IServerMode {
	private String trustips,interfaceName,transName,serverId;
	private int timeout,port,queueLen;
	/**
	 * Starts as the JVM charset and is replaced by the "charset" property at startup; the codec
	 * wrapper reads the same key.
	 */
	private String charset = Charset.defaultCharset().name();
	private Logger logger;
	private MinaNioServer server;
	private Map<String, String> props;

	private MinaNioMode(Builder builder) {
		this.trustips = builder.trustips;
		this.port = builder.port;
		this.queueLen = builder.queueLen;
		this.interfaceName = builder.interfaceName;
		this.transName = builder.transName;
		this.timeout = builder.timeout;
		this.serverId = builder.serverId;
		this.logger = builder.logger;
		this.props = builder.props;
	}

	/**
	 * Fields left unset stay null or 0; props must be set, because startup reads it outside the
	 * try block.
	 */
	public static class Builder {

		private String trustips, interfaceName, transName, serverId;
		private int timeout, port, queueLen;
		private Map<String, String> props;
		private Logger logger;

		public Builder(int port, int queueLen) {
			this.port = port;
			this.queueLen = queueLen;
		}

		public Builder setTrustips(String trustips) {
			this.trustips = trustips;
			return this;
		}

		public Builder setInterfaceName(String interfaceName) {
			this.interfaceName = interfaceName;
			return this;
		}

		public Builder setTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		public Builder setTransName(String transName) {
			this.transName = transName;
			return this;
		}

		public Builder setServerId(String serverId) {
			this.serverId = serverId;
			return this;
		}

		public Builder setLogger(Logger logger) {
			this.logger = logger;
			return this;
		}

		public MinaNioMode build() {

			return new MinaNioMode(this);
		}

		public Builder setProps(Map<String, String> props) {
			this.props = props;
			return this;
		}
	}

	@Override
	public void startup() {
		if(props.containsKey("charset")) charset = props.get("charset");
		int processNum = IServerInstance.DEFAULT_IO_THREADS;
		int readBufferSize = 2048;
		// Uses processNum I/O threads, a backlog of queueLen, an idle time equal to timeout and a
		// 2048-byte read buffer; init() is called before the trust list and filters are applied.
		server = new MinaNioServer.Builder(processNum, this.port)
				.setBacklog(queueLen).setIdleTimeMillis(timeout)
				.setReadBufferSize(readBufferSize).build();
		server.init();
		// Only "*" skips the trust list; any other value is split on commas and passed to the
		// server.
		if (!"*".equals(trustips)) {
			server.trusts(trustips.split(","));
		}
		try {
			// A props map without a non-empty "factory" entry makes the wrapper throw, and that
			// failure surfaces as InterfaceException 02301.
			server.addFilter("codec",new ProtocolCodecFilter(new BeProtocolCodecFactoryWrapper(props)));
			server.addFilter("threadPool", new ExecutorFilter(Executors.newCachedThreadPool(new NamedThreadFactory("MinaServerWorker", true))));
			server.loadPloyHandler(new NioProcessHandler() {
				@Override
				protected void process(IoSession session, Object message) {
					InetSocketAddress isa = (InetSocketAddress) session.getRemoteAddress();
					// The debug identity records the client's IP address with the configured
					// interface and transaction; call receives a one-element array whose single
					// entry is null.
					new MinaClient(session, message, charset, timeout,new DebugIdentity(isa.getAddress().getHostAddress(),interfaceName, transName))
							.call(interfaceName, transName, new Object[1]);
				}
			});
			server.start();
		} catch (Exception e) {
			throw new InterfaceException("02301",e);
		}
		logger.info("############MinaNioSocketServer started.############");
	}

	@Override
	public void close() {
		server.close();
		logger.info("MinaNioSocketServer[id:" + serverId + "] is closed.");
	}
}
