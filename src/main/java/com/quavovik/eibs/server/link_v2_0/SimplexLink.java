/*
 * Carries data one way out and one way in over a pair of sockets: writes go through a client
 * socket connected to the remote send address, and reads come from a socket accepted once on a
 * local port. build() opens the two sockets in the order set by isReceiveFirst, retries according
 * to isReconnect and interval, then starts the heartbeat and receive-detect tasks on a two-thread
 * pool. The link is marked ready only if both sockets end up open and connected. close() clears
 * readiness, interrupts the detectors and closes both sockets, and shutdown() also stops the pool.
 * write and read throw until the link is ready.
 */
package com.quavovik.eibs.server.link_v2_0;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 单向连接的实现类
 * 
 */
public class SimplexLink implements Link {

	// 超时(创建连接，读写等)
	private int timeout = 60 * 1000;

	// 是否准备好
	private volatile boolean isReady = false;

	// 重新创建连接时间间隔
	private long interval = 5000;

	// 连接信息
	private LinkData data;

	// 写入连接，即客户端
	private Socket send;

	// 读取连接，即服务端
	private Socket receive;

	// 是否先设置读取连接，即服务端
	private boolean isReceiveFirst;

	// 是否重连
	private boolean isReconnect;

	// 心跳检测
	private Heartbeat heartbeat;

	// 读取数据检测
	private ReceiveDetect receiveDetect;

	// 线程池
	private ExecutorService executorService;

	/**
	 * Exposed through getLock so other parties can share it; read acquires and releases it only to
	 * wait until any current holder lets go.
	 */
	private Lock lock = new ReentrantLock();

	// log日志
	private Logger logger;

	private SimplexLink() {

	}

	/**
	 * 创建SimplexLink
	 * 
	 * @param data
	 *            连接数据
	 * @param logger
	 *            log日志
	 */
	public SimplexLink(LinkData data, Logger logger) {
		// Defaults to connecting the send side first and to retrying failed connections.
		this(data, false, true, logger);
	}

	/**
	 * 创建SimplexLink
	 * 
	 * @param data
	 *            连接数据
	 * @param isReceiveFirst
	 *            是否先设置读取连接，即服务端(默认false)
	 * @param isReconnect
	 *            是否重连(默认true)
	 * @param logger
	 *            log日志
	 */
	public SimplexLink(LinkData data, boolean isReceiveFirst, boolean isReconnect, Logger logger) {
		this.data = data;
		this.isReceiveFirst = isReceiveFirst;
		this.isReconnect = isReconnect;
		this.logger = logger;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	public boolean isReceiveFirst() {
		return isReceiveFirst;
	}

	@Override
	public Heartbeat getHeartbeat() {
		return heartbeat;
	}

	@Override
	public void setHeartbeat(Heartbeat heartbeat) {
		this.heartbeat = heartbeat;
	}

	@Override
	public Lock getLock() {
		return lock;
	}

	@Override
	public void setReceiveDetect(ReceiveDetect receiveDetect) {
		this.receiveDetect = receiveDetect;
	}

	@Override
	public ReceiveDetect getReceiveDetect() {
		return receiveDetect;
	}

	private void startDetect() {
		// The pool is created once and reused by every later build, including rebuilds.
		if (executorService == null) {
			executorService = Executors.newFixedThreadPool(2);
		}
		// A detector is submitted only while isInterrupted() is true, and its flag is cleared
		// first, so a repeated build does not start a second copy of a detector that is still
		// running.
		if (heartbeat != null && heartbeat.isInterrupted()) {
			logger.info("Startup heartbeat...");
			heartbeat.setInterrupted(false);
			executorService.submit(heartbeat);
		}
		if (receiveDetect != null && receiveDetect.isInterrupted()) {
			logger.info("Startup receive detect...");
			receiveDetect.setInterrupted(false);
			executorService.submit(receiveDetect);
		}
	}

	private void reconnectSend() throws InterruptedException {
		// With isReconnect false this does nothing, so the old send socket stays as it was.
		if (isReconnect) {
			logger.info("Recreate the connection...");
			if (send != null) {
				IOUtils.closeQuietly(send);
			}
			Thread.sleep(interval);
			createSendConnection();
		}
	}

	/**
	 * 关闭连接
	 */
	@Override
	public void close() {
		logger.info("Close the connection...");
		// Clearing readiness first makes write and read fail in testReady instead of touching
		// sockets that are being closed.
		isReady = false;
		if (heartbeat != null) {
			heartbeat.interrupted();
		}
		if (receiveDetect != null) {
			receiveDetect.interrupted();
		}
		IOUtils.closeQuietly(send);
		IOUtils.closeQuietly(receive);
	}

	/**
	 * 停止所有
	 */
	@Override
	public void shutdown() {
		logger.info("Shutdown the link...");
		close();
		if (executorService != null) {
			executorService.shutdownNow();
		}
	}

	/**
	 * 重新建立连接
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@Override
	public void rebuild() throws IOException, InterruptedException {
		close();
		if (isReconnect) {
			logger.info("Reconnection...");
			build();
		}
	}

	/**
	 * 初始化连接
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@Override
	public void build() throws IOException, InterruptedException {
		logger.info("Build the connection...");
		// Must be cleared here because both create methods act only while the link is not ready.
		isReady = false;
		if (isReceiveFirst) {
			createReceiveConnection();
			createSendConnection();
		} else {
			createSendConnection();
			boolean retry;
			// In send-first mode the accept has a timeout; each timeout recreates the send socket
			// after interval and waits again. With isReconnect false it gives up after one
			// timeout, and other IOExceptions propagate to the caller.
			do {
				retry = false;
				try {
					createReceiveConnection();
				} catch (SocketTimeoutException e) {
					logger.error("Create receive connection timeout.", e);
					reconnectSend();
					retry = isReconnect;
				}
			} while (retry);
		}
		startDetect();
		// A failed send connect with isReconnect false leaves send unconnected without throwing,
		// so readiness stays false.
		if (isConnected(send) && isConnected(receive)) {
			isReady = true;
		}
	}

	/**
	 * Socket是否准备好
	 * 
	 * @param s
	 * @return
	 */
	private boolean isConnected(Socket s) {
		if (s != null && !s.isClosed() && s.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * 连接是否准备好
	 * 
	 * @return
	 */
	@Override
	public boolean isReady() {
		return isReady;
	}

	/**
	 * 测试是否为准备好状态
	 * 
	 * @throws IOException
	 */
	private void testReady() throws IOException {
		if (!isReady) {
			logger.error("Connection is not established.");
			throw new IOException("Connection is not established.");
		}
	}

	/**
	 * 创建写入连接
	 * 
	 * @throws InterruptedException
	 */
	private void createSendConnection() throws InterruptedException {
		// Each failed connect closes the socket and sleeps interval before retrying; with the
		// defaults one failed attempt can take up to 60000 + 5000 ms.
		while (!isReady) {
			logger.info("Create send connection...");
			try {
				send = new Socket();
				send.connect(new InetSocketAddress(data.getSendIP(), data.getSendPort()), timeout);
				break;
			} catch (IOException e) {
				logger.error("Create send connection error.", e);
				if (!isReconnect) {
					break;
				}
				logger.info("Recreate the connection...");
				IOUtils.closeQuietly(send);
				Thread.sleep(interval);
			}
		}
	}

	/**
	 * 创建读取连接
	 * 
	 * @throws IOException
	 */
	private void createReceiveConnection() throws IOException {
		if (!isReady) {
			logger.info("Waiting receive connection...");
			ServerSocket ss = null;
			try {
				// A fresh server socket accepts exactly one connection and is closed in finally;
				// only the accepted socket stays open.
				ss = new ServerSocket();
				if (!isReceiveFirst) {
					// In receive-first mode accept waits with no limit, so the retry loop in build
					// never sees a timeout.
					ss.setSoTimeout(timeout);
				}
				// Lets the port be bound again soon after a previous server socket on it was
				// closed.
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(data.getRecevicePort()));
				receive = ss.accept();
			} catch (IOException e) {
				logger.error("Create receive connection error.", e);
				throw e;
			} finally {
				if (ss != null) {
					IOUtils.closeQuietly(ss);
				}
			}
		}
	}

	/**
	 * 设置超时
	 * 
	 * @param timeout
	 */
	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 设置间隔
	 * 
	 * @param interval
	 */
	@Override
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * 写数据
	 * 
	 * @param data
	 * @throws IOException
	 */
	@Override
	public void write(byte[] data) throws IOException {
		testReady();
		IOUtils.write(data, send.getOutputStream());
		// Decodes with the platform default charset and logs the whole payload.
		logger.info("Write data: " + new String(data));
	}

	/**
	 * 读数据
	 * 
	 * @param len
	 *            数据的长度或者缓冲区的长度
	 * @throws IOException
	 */
	@Override
	public byte[] read(int len) throws IOException {
		testReady();
		Socket s = receive;
		// readFully blocks until exactly len bytes arrive and throws if the stream ends first; len
		// 0 returns an empty array.
		byte[] buffer = new byte[len];
		try {
			IOUtils.readFully(s.getInputStream(), buffer);
		} catch (IOException e) {
			// An error on a socket that is still open is a real read failure and is passed on.
			if (!s.isClosed()) {
				throw e;
			}
			// 连接已在本端关闭, 即检测线程正在持锁重建链路: 等重建完成后在新连接上读
			lock.lock();
			lock.unlock();
			// Retries on the current receive field, which a rebuild replaces; if the link is still
			// not ready, testReady throws.
			return read(len);
		}
		logger.info("Read data: " + new String(buffer));
		return buffer;
	}
}
