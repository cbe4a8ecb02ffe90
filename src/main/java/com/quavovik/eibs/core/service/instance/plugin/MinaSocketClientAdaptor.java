/*
 * Adapts a MinaNioClient to ISocketProxy by handing reads, writes and state checks to a
 * MinaSocketProxy built over the same client, charset and receive timeout. The session handling
 * calls setSession with the connected session and setMessage with each response. The proxy then
 * wakes any reader blocked waiting for that response.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.extension.mina.client.MinaNioClient;

import java.io.IOException;
import java.net.Socket;

import org.apache.mina.core.session.IoSession;

public class MinaSocketClientAdaptor implements ISocketProxy {
    private MinaSocketProxy proxy;
    private MinaNioClient client;


    public MinaSocketClientAdaptor(MinaNioClient client, String charset, int timeout) {
        this.client = client;
        // The proxy is given this same client, so a timeout or close inside the proxy reaches this
        // client too.
        this.proxy = new MinaSocketProxy(charset,timeout,this.client);
    }

    public void setMessage(Object message){
        // Storing a received message here is what releases a thread blocked in getObject or
        // getDataStreamBytes.
        this.proxy.setMessage(message);
    }

    public void setSession(IoSession session){
        this.proxy.setSession(session);
    }

    public void setReceiveTimeout(int receiveTimeout){
        this.proxy.setReceiveTimeout(receiveTimeout);
    }

    @Override
    public void close() {
        // The proxy's close already calls close on this same client; the client is then closed
        // directly as well.
        this.proxy.close();
        this.client.close();
    }

    @Override
    public void setEncoding(String encoding) {
        this.proxy.setEncoding(encoding);
    }

    @Override
    public String getDataStream(int len) throws IOException {
        return this.proxy.getDataStream(len);
    }

    @Override
    public Object[] readDataByBuffer() throws IOException {
        return this.proxy.readDataByBuffer();
    }

    @Override
    public byte[] getDataStreamBytes(int len) throws IOException {
        return this.proxy.getDataStreamBytes(len);
    }

    @Override
    public String getStrBySocketStream() throws IOException {
        return this.proxy.getStrBySocketStream();
    }

    @Override
    public void send(Object sendMsg) throws IOException {
        this.proxy.send(sendMsg);
    }

    @Override
    public void skip(long len) throws IOException {
        this.proxy.skip(len);
    }

    @Override
    public boolean isConnected() {
        return this.proxy.isConnected();
    }

    @Override
    public Socket getSocket() {
        // A MINA connection has no java.net.Socket behind it, so this returns null instead of
        // delegating, which avoids the proxy's UnsupportedOperationException.
        return null;
    }

    @Override
    public Object getObject() throws IOException {
        return this.proxy.getObject();
    }

}
