/*
 * Relays bytes both ways between two connections, each direction on its own daemon thread.
 * transfer() creates one AsyncDetect copying in to out (REQUEST) and one copying out to in
 * (RESPONSE). Each detect calls detailTransfer in a loop until it is interrupted or an IOException
 * occurs. On stopping, a detect closes both connections and removes this channel from the server's
 * pool. shutdown() interrupts both detects, so transfer() must have run first.
 */
package com.quavovik.eibs.server.channel.model.impl;

import com.quavovik.eibs.server.channel.model.Channel;
import com.quavovik.eibs.server.channel.server.ChannelServer;
import com.quavovik.eibs.server.connection.Connection;
import com.quavovik.eibs.server.connection.Detect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 异步通道
 */
public class AsyncChannel implements Channel {
	/**
	 * 方向
	 */
	protected enum Direction {
		/**
		 * REQUEST marks traffic from in to out and RESPONSE the reverse; the base transfer ignores
		 * it, while AsyncFixedChannel uses it to pick a filter chain.
		 */
		REQUEST, RESPONSE;
	};

	private Connection in;
	private Connection out;
	private ChannelServer server;
	/**
	 * Set only by transfer(), so they stay null until it runs.
	 */
	private Detect send, receive;

	public AsyncChannel(Connection in, Connection out, ChannelServer server) {
		this.in = in;
		this.out = out;
		this.server = server;
	}

	@Override
	public void transfer() {
		send = new AsyncDetect(Direction.REQUEST, in, out);
		receive = new AsyncDetect(Direction.RESPONSE, out, in);
		Thread t = new Thread(send);
		// The thread name combines the accepting thread's name with this channel's hash code.
		t.setName("Asynchronous " + Thread.currentThread().getName()
				+ " Channel '" + this.hashCode() + "' Send Detect");
		// Daemon threads do not keep the JVM running after the non-daemon threads end.
		t.setDaemon(true);
		t.start();
		t = new Thread(receive);
		t.setName("Asynchronous " + Thread.currentThread().getName()
				+ " Channel '" + this.hashCode() + "' Receive Detect");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * 通道传送的具体操作
	 * 
	 * @param in
	 * @param out
	 * @param direction
	 * @throws IOException
	 */
	protected void detailTransfer(Connection in, Connection out,
			Direction direction) throws IOException {
		InputStream is = in.getInputStream();
		OutputStream os = out.getOutputStream();
		// Blocks until one byte arrives, then forwards all bytes already buffered without
		// blocking; with 10 bytes waiting, the code forwards 1 byte and then the other 9 in a
		// single write.
		byte[] b = new byte[1];
		// At end of stream readFully throws an EOFException, which ends this direction's loop
		// through exception().
		IOUtils.readFully(is, b);
		IOUtils.write(b, os);
		int count = is.available();
		if (count > 0) {
			b = new byte[count];
			IOUtils.readFully(is, b);
			IOUtils.write(b, os);
		}
	}

	/**
	 * 异步检测
	 */
	private class AsyncDetect extends Detect {
		private Direction direction;
		private Connection in;
		private Connection out;

		public AsyncDetect(Direction direction, Connection in, Connection out) {
			this.direction = direction;
			this.in = in;
			this.out = out;
		}

		@Override
		protected void handle() throws IOException {
			AsyncChannel.this.detailTransfer(in, out, direction);
		}

		@Override
		protected void close() {
			in.close();
			out.close();
			AsyncChannel.this.server.getPool().remove(AsyncChannel.this);
		}

		@Override
		protected void exception() {
			// interrupted() sets the stop flag and then calls close(), which closes both
			// connections and leaves the pool.
			this.interrupted();
		}
	}

	@Override
	public void shutdown() {
		send.interrupted();
		receive.interrupted();
		server.getPool().remove(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashing reflect over every field, including send and receive, so the hash
		// changes once transfer() sets them; pool removal matches channels through this equality.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
