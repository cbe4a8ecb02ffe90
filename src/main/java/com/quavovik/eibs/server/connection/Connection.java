package com.quavovik.eibs.server.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One end of a channel; a channel reads from one connection's input stream and writes to the
 * other's output stream.
 */
public interface Connection {
	/**
	 * 得到对应端口的输入流
	 * 
	 * @return InputStream
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * 得到对应的输出流
	 * 
	 * @return OutputStream
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * 关闭连接
	 */
	public void close();

	/**
	 * 判断一个连接是否已关闭
	 * @return
	 */
	public boolean isClosed();
}
