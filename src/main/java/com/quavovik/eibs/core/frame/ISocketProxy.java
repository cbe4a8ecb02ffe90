/*
 * Declares a connection wrapper over a java.net.Socket: encoding setup, reads as strings, byte
 * arrays, object arrays or objects, sending an object, skipping input, connection checks and
 * closing.
 */
package com.quavovik.eibs.core.frame;

import java.io.IOException;
import java.net.Socket;

public interface ISocketProxy {

	public void setEncoding(String paramString);

	public String getDataStream(int paramInt) throws IOException;

	public Object[] readDataByBuffer() throws IOException;

	public byte[] getDataStreamBytes(int paramInt) throws IOException;

	public String getStrBySocketStream() throws IOException;

	public void send(Object paramByteBuffer) throws IOException;

	public void skip(long paramLong) throws IOException;

	public boolean isConnected();

	public void close();

	public Socket getSocket();

	public Object getObject() throws  IOException;
}
