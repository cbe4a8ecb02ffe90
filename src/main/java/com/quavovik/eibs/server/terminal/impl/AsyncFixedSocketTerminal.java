package com.quavovik.eibs.server.terminal.impl;

import com.quavovik.eibs.server.connection.Connection;
import com.quavovik.eibs.server.connection.Detect;
import com.quavovik.eibs.server.connection.FilterChain;
import com.quavovik.eibs.server.connection.impl.DuplexConnection;
import com.quavovik.eibs.server.terminal.Terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
	/**
	 * 连接超时（毫秒）
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	private static Logger logger = Logger.getLogger(AsyncFixedSocketTerminal.class);

	private String ip;
	private int port;
	/**
	 * 长度头的位数
	 */
	private int length;
	private FilterChain chain;

	private volatile Connection connection;
	private volatile Detect receive;
	private volatile boolean closed = false;
	private final Object writeLock = new Object();
	private final Object reconnectLock = new Object();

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
		while (!closed) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
				socket.setKeepAlive(true);
			} catch (IOException e) {
				closeQuietly(socket);
				logger.warn("terminal " + ip + ":" + port + " connect failed: "
						+ e.getMessage());
				waitReconnect();
				continue;
			}
			Connection conn = new DuplexConnection(socket);
			Detect detect = new ReceiveDetect(conn);
			connection = conn;
			receive = detect;
			if (closed) {
				conn.close();
				break;
			}
			logger.info("terminal " + ip + ":" + port + " connected.");
			// 在当前线程中接收，直到连接出错或被关闭
			detect.run();
			conn.close();
			logger.info("terminal " + ip + ":" + port + " disconnected.");
			if (!closed)
				waitReconnect();
		}
		connection = null;
		receive = null;
	}

	@Override
	public boolean isConnected() {
		Connection conn = connection;
		return conn != null && !conn.isClosed();
	}

	@Override
	public boolean send(byte[] bytes) {
		Connection conn = connection;
		if (bytes == null || conn == null || conn.isClosed())
			return false;
		try {
			write(conn, chain.doRequestFilterChain(bytes));
			return true;
		} catch (IOException e) {
			logger.error("terminal " + ip + ":" + port + " send failed.", e);
			conn.close();
			return false;
		}
	}

	@Override
	public void close() {
		closed = true;
		Detect detect = receive;
		if (detect != null)
			detect.interrupted();
		Connection conn = connection;
		if (conn != null)
			conn.close();
		synchronized (reconnectLock) {
			reconnectLock.notifyAll();
		}
	}

	/**
	 * 读取一个报文：length位长度头 + 报文体
	 * 
	 * @param conn
	 * @return 报文体
	 * @throws IOException
	 */
	private byte[] read(Connection conn) throws IOException {
		InputStream is = conn.getInputStream();
		byte[] b = new byte[length];
		IOUtils.readFully(is, b);
		int len;
		try {
			len = Integer.parseInt(new String(b, "ISO-8859-1").trim());
		} catch (NumberFormatException e) {
			throw new IOException("illegal length head [" + new String(b, "ISO-8859-1") + "]");
		}
		if (len < 0)
			throw new IOException("illegal length head [" + len + "]");
		b = new byte[len];
		IOUtils.readFully(is, b);
		return b;
	}

	/**
	 * 写出一个报文：length位长度头 + 报文体
	 * 
	 * @param conn
	 * @param b
	 * @throws IOException
	 */
	private void write(Connection conn, byte[] b) throws IOException {
		String strLen = String.format("%0" + length + "d", b.length);
		if (strLen.length() > length)
			throw new IOException("message length " + b.length
					+ " exceeds the " + length + " digits length head");
		synchronized (writeLock) {
			OutputStream os = conn.getOutputStream();
			os.write(strLen.getBytes("ISO-8859-1"));
			os.write(b);
			os.flush();
		}
	}

	private void waitReconnect() {
		synchronized (reconnectLock) {
			if (closed)
				return;
			try {
				reconnectLock.wait(RECONNECT_INTERVAL);
			} catch (InterruptedException e) {
				closed = true;
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// 忽略
		}
	}

	/**
	 * 接收检测
	 */
	private class ReceiveDetect extends Detect {
		private Connection conn;

		private ReceiveDetect(Connection conn) {
			this.conn = conn;
		}

		@Override
		protected void handle() throws IOException {
			byte[] b = read(conn);
			try {
				b = chain.doResponseFilterChain(b);
			} catch (RuntimeException e) {
				logger.error("terminal " + ip + ":" + port
						+ " filter the received message failed.", e);
				return;
			}
			if (b != null && b.length > 0)
				write(conn, b);
		}

		@Override
		protected void exception() {
			this.interrupted();
		}

		@Override
		protected void close() {
			conn.close();
		}
	}
}
