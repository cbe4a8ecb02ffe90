/*
 * Wraps one socket as a connection whose input and output are the socket's own two streams, so
 * reading and writing share a single TCP link and closing ends both directions.
 */
package com.quavovik.eibs.server.connection.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

/**
 * 双工连接：同一个socket既读又写
 */
public class DuplexConnection extends CloseableConnection {
	private Socket socket;

	public DuplexConnection(Socket socket) {
		this.socket = socket;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * 关闭连接，可重复调用（通道的收、发两个检测线程都会关闭它）
	 */
	@Override
	public void close() {
		// closeQuietly ignores I/O errors and a null socket, so a second close from the other
		// thread does no harm.
		isClosed = true;
		IOUtils.closeQuietly(socket);
	}
}
