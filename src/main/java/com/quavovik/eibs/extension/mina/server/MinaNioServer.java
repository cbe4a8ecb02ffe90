/*
 * Runs a MINA TCP acceptor configured through Builder: build() copies the settings, init() creates
 * the NioSocketAcceptor and applies buffer size, backlog and idle time, and start() binds it to
 * the port. Every method except close() needs init() to have run first and throws
 * NullPointerException otherwise, and start() also needs a handler set through loadPloyHandler.
 * Filters and the whitelist are appended to the end of the acceptor's filter chain in call order.
 */
package com.quavovik.eibs.extension.mina.server;

import com.quavovik.eibs.extension.core.IMinaService;
import com.quavovik.eibs.extension.core.IServer;
import com.quavovik.eibs.extension.mina.filter.WhitelistFilter;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class MinaNioServer implements IServer, IMinaService {

	private int backlog;
	private int processorCount;
	private int port;

	private NioSocketAcceptor acceptor;

	private int readBufferSize;

	private int idleTime;

	private MinaNioServer(Builder builder) {
		this.backlog = builder.backlog;
		this.processorCount = builder.processorCount;
		this.port = builder.port;
		this.readBufferSize = builder.readBufferSize;
		this.idleTime = builder.idleTime;
	}

	public static class Builder {
		private int backlog;
		private int processorCount;
		private int port;
		/**
		 * Defaults apply unless the setters are called; backlog stays 0, which init() reads as
		 * keeping the acceptor's own backlog.
		 */
		private int readBufferSize = 2048;
		private int idleTime = 60;

		public Builder(int processorCount, int port) {
			this.processorCount = processorCount;
			this.port = port;
		}

		public Builder setBacklog(int backlog) {
			this.backlog = backlog;
			return this;
		}

		public Builder setReadBufferSize(int readBufferSize) {
			this.readBufferSize = readBufferSize;
			return this;
		}

		// idle time is kept in seconds
		public Builder setIdleTimeMillis(int idleTime) {
			// Integer division truncates: 1500 ms becomes 1 second, and anything under 1000
			// becomes 0, which init() then skips.
			this.idleTime = idleTime / 1000;
			return this;
		}

		public MinaNioServer build() {
			return new MinaNioServer(this);
		}

	}

	@Override
	public void init() {
		acceptor = new NioSocketAcceptor(this.processorCount);
		acceptor.getSessionConfig().setReadBufferSize(this.readBufferSize);

		if (this.backlog != 0)
			acceptor.setBacklog(this.backlog);

		// MINA takes idle time in seconds; BOTH_IDLE counts a session idle when it is neither
		// reading nor writing.
		if (this.idleTime != 0)
			acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, this.idleTime);
	}

	@Override
	public void start() throws IOException {
		checkNullPointer();

		IoHandler handler = acceptor.getHandler();
		if (handler == null)
			throw new NullPointerException("IoHandler not set.");

		acceptor.bind(new InetSocketAddress(this.port));
	}

	@Override
	public void close() {
		if (acceptor != null)
			acceptor.dispose();
	}

	@Override
	public void setTimeout(int timeout) {
		checkNullPointer();
		// Replaces the idle time set in init(), again in seconds.
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, timeout);
	}

	@Override
	public void trusts(String[] whitelist) {
		checkNullPointer();
		acceptor.getFilterChain().addLast("__whitelist", new WhitelistFilter(whitelist));
	}
	
	@Override
	public void addFilter(String name, IoFilter filter) {
		checkNullPointer();
		acceptor.getFilterChain().addLast(name, filter);
		
	}

	@Override
	public void loadPloyHandler(IoHandler handler) {
		checkNullPointer();
		acceptor.setHandler(handler);
	}

	private void checkNullPointer() {
		if (acceptor == null)
			throw new NullPointerException("NioSocketAcceptor not initialized.");
	}

}
