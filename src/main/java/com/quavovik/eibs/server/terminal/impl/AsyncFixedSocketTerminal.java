/*
 * Keeps an outbound socket to ip:port and exchanges framed messages over it. Each frame is a
 * zero-padded decimal header of length digits followed by the body. startup loops connect, read,
 * filter and reply until close is called, and pauses between attempts. send can run on other
 * threads while startup reads; it uses whatever connection is current, and locking on the
 * connection keeps whole frames from interleaving. close sets the flag, closes the socket to break
 * the blocking read, and wakes the reconnect wait.
 */
package com.quavovik.eibs.server.terminal.impl;

import com.quavovik.eibs.server.connection.Connection;
import com.quavovik.eibs.server.connection.FilterChain;
import com.quavovik.eibs.server.connection.impl.DuplexConnection;
import com.quavovik.eibs.server.terminal.Terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 异步定长终端：主动连接对方ip:port，报文格式与AsyncFixedChannel相同，
 * 即length位十进制长度头 + 报文体。
 * 收到的报文体经过响应过滤器链（如TransFilter调用交易），过滤结果非空时回写给对方；
 * send发送的数据经过请求过滤器链后加上长度头写出。
 * 连接断开后每隔一段时间自动重连，直到终端关闭。
 */
public class AsyncFixedSocketTerminal implements Terminal {
	/**
	 * 重连间隔（毫秒）
	 */
	private static final long RECONNECT_INTERVAL = 10000;

	private static Logger logger = Logger.getLogger(AsyncFixedSocketTerminal.class);

	private String ip;
	private int port;
	/**
	 * 长度头的位数
	 */
	private int length;
	private FilterChain chain;

	/**
	 * Volatile so that send and isConnected on other threads see the connection most recently set
	 * by startup.
	 */
	private volatile Connection connection;
	private volatile boolean closed = false;

	public AsyncFixedSocketTerminal(String ip, int port, int length,
			FilterChain chain) {
		this.ip = ip;
		this.port = port;
		this.length = length;
		this.chain = chain;
	}

	/**
	 * 连接并接收数据，阻塞到终端关闭为止
	 */
	@Override
	public void startup() {
		// Each pass opens a fresh socket. Any exception ends the pass, including a refused
		// connect, end of stream, a socket closed by close() or a non-numeric header.
		while (!closed) {
			try {
				connection = new DuplexConnection(new Socket(ip, port));
				// close()可能在连接建立之前调用
				if (closed)
					break;
				logger.info("terminal " + ip + ":" + port + " connected.");
				// The loop has no normal exit; it ends only through an exception from read, the
				// filter chain or write.
				while (true) {
					byte[] b = chain.doResponseFilterChain(read(connection));
					// An empty filter result means nothing is sent back for that message.
					if (b.length > 0)
						write(connection, b);
				}
			} catch (Exception e) {
				logger.warn("terminal " + ip + ":" + port + " disconnected: " + e);
			} finally {
				// The field keeps pointing at the closed connection afterwards, so isConnected
				// reports false until the next connect succeeds.
				if (connection != null)
					connection.close();
			}
			// close() locks the same monitor and calls notifyAll, so a close during the pause
			// wakes it at once. Checking closed under the lock also prevents a wait from starting
			// after close has already run.
			synchronized (this) {
				try {
					if (!closed)
						wait(RECONNECT_INTERVAL);
				} catch (InterruptedException e) {
					// Interruption is treated like close and ends the outer loop.
					closed = true;
				}
			}
		}
	}

	@Override
	public boolean isConnected() {
		Connection conn = connection;
		return conn != null && !conn.isClosed();
	}

	@Override
	public boolean send(byte[] bytes) {
		Connection conn = connection;
		// With no connection, or a closed one, this returns false without running the request
		// filter chain.
		if (conn == null || conn.isClosed())
			return false;
		try {
			write(conn, chain.doRequestFilterChain(bytes));
			return true;
		} catch (IOException e) {
			logger.error("terminal " + ip + ":" + port + " send failed.", e);
			// Closing the connection after a failed write also makes the blocking read in startup
			// fail, which leads to a reconnect.
			conn.close();
			return false;
		}
	}

	@Override
	public synchronized void close() {
		closed = true;
		if (connection != null)
			connection.close();
		notifyAll();
	}

	/**
	 * 读取一个报文：length位长度头 + 报文体
	 */
	private byte[] read(Connection conn) throws IOException {
		InputStream is = conn.getInputStream();
		byte[] b = new byte[length];
		IOUtils.readFully(is, b);
		// The header is decoded with the platform charset and parsed as decimal. For example, with
		// length 4 the header "0012" leads to reading a 12-byte body. A non-numeric header throws
		// NumberFormatException, which startup handles like a disconnect.
		b = new byte[Integer.parseInt(new String(b))];
		IOUtils.readFully(is, b);
		return b;
	}

	/**
	 * 写出一个报文：length位长度头 + 报文体
	 */
	private void write(Connection conn, byte[] b) throws IOException {
		// Header and body are written under one lock on the connection, so replies from startup
		// and frames from send never interleave.
		synchronized (conn) {
			OutputStream os = conn.getOutputStream();
			// The format zero-pads the body size to length digits; for example, length 4 and a
			// 12-byte body give "0012".
			os.write(String.format("%0" + length + "d", b.length).getBytes());
			os.write(b);
		}
	}
}
