/*
 * Listens on a port and, for each accepted socket, opens a socket to one fixed destination. It
 * joins each pair with a channel from createChannel and starts the relay. startup() blocks in the
 * accept loop until close() sets the flag and closes the listening socket; close() then shuts down
 * each pooled channel. Subclasses change how data is relayed by overriding createChannel.
 */
package com.quavovik.eibs.server.channel.server.impl;

import com.quavovik.eibs.server.channel.model.Channel;
import com.quavovik.eibs.server.channel.model.impl.AsyncChannel;
import com.quavovik.eibs.server.channel.server.ChannelServer;
import com.quavovik.eibs.server.connection.Connection;
import com.quavovik.eibs.server.connection.impl.DuplexConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * 异步通道服务
 */
public class AsyncChannelServer implements ChannelServer {
	/**
	 * 连接池
	 */
	private List<Channel> pool = Collections.synchronizedList(new ArrayList<Channel>());
	private boolean isInterrupted = false;
	private ServerSocket server;
	/**
	 * 监听端口号
	 */
	private int port;
	/**
	 * 对接方端口号
	 */
	private int destPort;
	/**
	 * 对接方IP
	 */
	private String destIP;

	public AsyncChannelServer(int port, int destPort, String destIP) {
		this.port = port;
		this.destPort = destPort;
		this.destIP = destIP;
	}

	/**
	 * 创建异步处理通道
	 * 
	 * @param in
	 * @param out
	 * @return Channel
	 */
	protected Channel createChannel(Connection in, Connection out) {
		// Hook that subclasses override to wrap each connection pair in a different channel type.
		return new AsyncChannel(in, out, this);
	}

	@Override
	public void startup() throws IOException {
		server = new ServerSocket();
		// Reuse must be enabled before bind so a restart can rebind a port that still has
		// connections in TIME_WAIT.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		while (!isInterrupted) {
			// Blocks; once close() closes the listening socket, accept throws and the exception
			// leaves startup().
			Socket receive = server.accept();
			Connection in = new DuplexConnection(receive);
			Socket send = new Socket();
			try {
				// If the destination cannot be reached, both sockets are closed, the client is
				// dropped and the loop keeps accepting.
				send.connect(new InetSocketAddress(destIP, destPort));
			} catch (IOException e) {
				IOUtils.closeQuietly(send);
				IOUtils.closeQuietly(receive);
				continue;
			}
			Connection out = new DuplexConnection(send);
			Channel channel = createChannel(in, out);
			channel.transfer();
			// The channel is added to the pool after its threads have started.
			pool.add(channel);
		}
	}

	@Override
	public List<Channel> getPool() {
		return pool;
	}

	@Override
	public void close() {
		isInterrupted = true;
		IOUtils.closeQuietly(server);
		// 通道关闭时会从连接池中移除自身，因此遍历副本
		for (Iterator<Channel> it = new ArrayList<Channel>(pool).iterator(); it.hasNext();) {
			Channel c = it.next();
			c.shutdown();
		}
	}
}
