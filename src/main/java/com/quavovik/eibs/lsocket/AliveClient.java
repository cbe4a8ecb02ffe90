/*
 * Keeps one long-lived TCP connection per host and port in a static registry, and repeated
 * getInstance calls for the same pair get the same object. Writes and blocking reads lock the
 * socket object, so heartbeats, messages and reads never overlap. Once a non-empty heartbeat
 * string is set on a live connection, a background thread writes it whenever a full period passes
 * with no put. An I/O failure after connecting closes the socket, nulls it and drops the instance
 * from the registry, so the next getInstance for that key opens a new connection.
 */
package com.quavovik.eibs.lsocket;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.util.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class AliveClient {
	private Socket socket;
	private static Logger log = Logger.getLogger(AliveClient.class);
	private long lastSendTime;
	/**
	 * Milliseconds, 30 seconds by default; it is both the heartbeat thread's sleep and its idle
	 * threshold.
	 */
	private long period = 30000L;
	private String heartbeat;
	/**
	 * Keyed by "host:port"; isAlive and closeSocket remove entries whose connection is gone.
	 */
	private static Map<String, AliveClient> maps = new ConcurrentHashMap<>();

	private AliveClient(String host, int port, int connectiontimeout, Logger logger) {
		try {
			this.socket = new Socket();
			this.socket.connect(new InetSocketAddress(host, port), connectiontimeout);
			// The connect timeout is reused as the read timeout, so each blocking read in get
			// waits at most that long.
			this.socket.setSoTimeout(connectiontimeout);
		} catch (UnknownHostException e) {
			throw new InterfaceException("00014", "Unknown host or port.", e);
		} catch (SocketTimeoutException e) {
			IOUtils.closeQuietly(this.socket);
			throw new InterfaceException("00023", "SocketClientConnection connection timeout.", e);
		} catch (Exception e) {
			IOUtils.closeQuietly(this.socket);
			throw new InterfaceException("00014", "SocketClientConnection exception occurs.", e);
		}
		if ((StringUtil.isEmpty(this.heartbeat)) || (!isAlive()))
			return;
		heartbeat t = new heartbeat();
		t.start();
	}

	/**
	 * Synchronized so two callers for the same key cannot both connect; if the constructor throws,
	 * nothing is registered.
	 */
	public static synchronized AliveClient getInstance(String host, int port, int connectiontimeout, Logger logger) {
		// For example, host "hostA" and port 7000 give "hostA:7000"; a null host becomes
		// "null:7000" through String.valueOf.
		String key = new StringBuilder(String.valueOf(host)).append(":").append(port).toString();
		if (maps.containsKey(key)) {
			log.debug("The same long socket connection agent already exists.");
			return maps.get(key);
		}
		log.debug(new StringBuilder("Create a long socket connection agent, host = ").append(host).append(" : port = ")
				.append(port).toString());
		AliveClient client = new AliveClient(host, port, connectiontimeout, logger);
		maps.put(key, client);
		return client;
	}

	public void setTcpNoDelay(boolean on) {
		try {
			this.socket.setTcpNoDelay(on);
		} catch (SocketException e) {
			log.error("Set TCP no delay property failed.", e);
			closeSocket();
		}
	}

	public void setSoTimeout(int timeout) {
		log.debug("Set socket open timeout property.");
		try {
			this.socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			log.error("Set socket open timeout property failed.", e);
			closeSocket();
		}
	}

	public void setHeartbeart(String heartbeat) {
		// 构造时尚未设置心跳报文: 第一次设置时启动心跳线程
		boolean start = StringUtil.isEmpty(this.heartbeat) && !StringUtil.isEmpty(heartbeat) && isAlive();
		this.heartbeat = heartbeat;
		if (start) {
			new heartbeat().start();
		}
	}

	public void setPeriod(long period) {
		log.debug("Set socket heartbeat interval");
		this.period = period;
	}

	private class heartbeat extends Thread {
		private heartbeat() {
		}

		@Override
		public void run() {
			while (AliveClient.this.isAlive()) {
				try {
					Thread.sleep(AliveClient.this.period);
					// With period 30000 and a put 10 seconds before waking, isSendHeartbeat sleeps
					// the remaining 20 seconds first; the loop breaks only when keepAlive fails.
					if ((!isSendHeartbeat()) || (AliveClient.this.keepAlive()))
						continue;
				} catch (InterruptedException e) {
					AliveClient.log.error("The heartbeat thread interrupted.", e);
					continue;
				}
				// heartbeat could not be sent
				break;
			}
		}

		private boolean isSendHeartbeat() {
			if (StringUtil.isEmpty(AliveClient.this.heartbeat)) {
				return false;
			}
			// wait until a full period has passed since the last message
			if (System.currentTimeMillis() - AliveClient.this.lastSendTime < AliveClient.this.period)
				try {
					Thread.sleep(
							AliveClient.this.period + AliveClient.this.lastSendTime - System.currentTimeMillis());
					// Checks again because a put may have refreshed lastSendTime during the sleep.
					return isSendHeartbeat();
				} catch (InterruptedException e) {
					AliveClient.log.error("The heartbeat thread interrupted.", e);
					return false;
				}
			return true;
		}
	}

	public boolean isAlive() {
		if (this.socket == null) {
			log.debug("Socket connection does not exist.");
			return false;
		}
		if (!this.socket.isConnected()) {
			// Removes this instance's entry; the same removal repeats in the two checks below.
			maps.values().remove(this);
			return false;
		}
		if (this.socket.isClosed()) {
			maps.values().remove(this);
			return false;
		}
		if (this.socket.isOutputShutdown()) {
			maps.values().remove(this);
			return false;
		}
		return true;
	}

	private void closeSocket() {
		log.info("Close socket connection.");
		try {
			this.socket.close();
		} catch (IOException e) {
			log.error("Close socket connection failed.", e);
		}
		// Nulling the socket makes isAlive return false, which ends the heartbeat loop.
		this.socket = null;
		maps.values().remove(this);
	}

	private boolean keepAlive() {
		synchronized (this.socket) {
			try {
				// Heartbeats do not refresh lastSendTime, so on an idle connection one is sent
				// every period.
				IOUtils.write(this.heartbeat, this.socket.getOutputStream());
				return true;
			} catch (IOException e) {
				log.error("Send heartbeat package failed.", e);
				closeSocket();
			}
		}
		return false;
	}

	public void put(String message) {
		// On a dead connection the message is dropped with only an info log and no exception.
		if (isAlive()) {
			synchronized (this.socket) {
				log.info("Put a message to the socket.");
				try {
					IOUtils.write(message, this.socket.getOutputStream());
					refreshLastSendTime();
				} catch (IOException e) {
					log.error("Put a message to the socket failed.", e);
					closeSocket();
					// The registry entry is already gone, so callers that catch this can reconnect
					// through getInstance.
					throw new InterfaceException("00014", "Put a message to the socket failed.", e);
				}
			}
			return;
		}
		log.info("Socket connection is closed.");
	}

	@Deprecated
	public byte[] get(int size) {
		byte[] buffer = null;
		if (isAlive()) {
			log.info("Get a message from the socket.");
			synchronized (this.socket) {
				buffer = new byte[size];
				try {
					// Blocks until size bytes arrive; a timeout or an early end of stream is an
					// IOException, which closes the connection and returns null.
					IOUtils.readFully(this.socket.getInputStream(), buffer);
				} catch (IOException e) {
					log.error("Get a message from the socket failed", e);
					buffer = null;
					closeSocket();
				}
			}
			return buffer;
		}
		log.info("Socket connection is closed.");
		// Null when the connection is not alive.
		return buffer;
	}

	private void refreshLastSendTime() {
		// Only put calls this; reads and heartbeats leave the time unchanged.
		this.lastSendTime = System.currentTimeMillis();
	}
}
