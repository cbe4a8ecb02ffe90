/*
 * Turns MINA's asynchronous delivery into blocking reads. A receiving thread stores a response
 * with setMessage and signals a condition, while a reader in getObject or getDataStreamBytes waits
 * on it until a message is present or the receive timeout passes. The message field is the only
 * hand-off between the threads and is volatile, so the lock-free check in isDone sees the latest
 * store. getObject takes the message and clears it, so the next call waits for a new response.
 * getDataStreamBytes reads from the stored IoBuffer without clearing it. Writes go straight to the
 * IoSession, and close delegates to the client.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.extension.core.IClient;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class MinaSocketProxy implements ISocketProxy {

    private IoSession session;
    private volatile Object message;

    private String encoding = "utf-8";
    /**
     * Milliseconds to wait for a response in suspend; the constructors with a timeout replace this
     * default.
     */
    private int receiveTimeout = 2000;
    //处理异步变同步
    private  Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    //第一次的时候没有client提供，所以这里不为final
    private IClient client;

    public MinaSocketProxy(IoSession session, Object message, String charset, int timeout, IClient client) {
        this.session = session;
        this.message = message;
        this.encoding = charset;
        this.receiveTimeout = timeout;
        this.client = client;
    }

    public MinaSocketProxy(String charset, int timeout, IClient client) {
        this.encoding = charset;
        this.receiveTimeout = timeout;
        this.client = client;
    }

    public MinaSocketProxy() {

    }

    public void setSession(IoSession session) {
        this.session = session;
    }

    public void setMessage(Object message) {
        lock.lock();
        try {
            this.message = message;
            if (condition != null) {
                // Wakes one thread waiting in suspend; the message is already stored, so the woken
                // thread finds isDone true.
                this.condition.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    public void setReceiveTimeout(int receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    //异步变同步
    private void suspend() throws IOException {
        // If a message is already waiting, it returns at once without taking the lock.
        if(!isDone()) {
            long start = System.currentTimeMillis();
            lock.lock();
            try {
                while (!isDone()) {
                    // Each await may last the full receiveTimeout, and the loop exits once a
                    // message is present or more than receiveTimeout has passed since start. With
                    // 2000 ms, a wake at 1500 ms with no message waits again, and the loop ends at
                    // the next wake.
                    this.condition.await(receiveTimeout, TimeUnit.MILLISECONDS);
                    if (isDone() || (System.currentTimeMillis() - start) > receiveTimeout) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                lock.unlock();
            }
            // On timeout the connection is closed through the client before SocketTimeoutException
            // is thrown, so the caller must reconnect before reading again.
            if (!isDone()) {
                close();
                throw new SocketTimeoutException("读取数据超时，单位毫秒" + receiveTimeout);
            }
        }
    }

    private boolean isDone() {

        if(message != null) {
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        client.close();
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String getDataStream(int len) throws IOException {

        String s = new String(getDataStreamBytes(len), encoding);
        return s;
    }

    public Object[] readDataByBuffer() throws IOException{
        throw new UnsupportedOperationException("MinaSocketProxy does not support this method.");
    }

    @Override
    public byte[] getDataStreamBytes(int len) throws IOException {

        suspend();
        // Only an IoBuffer can be read as bytes. Reading advances the buffer's position by len and
        // leaves message set, so successive calls return consecutive slices of the same response.
        if(message instanceof IoBuffer){

            IoBuffer in = (IoBuffer) message;
            byte[] buf = new byte[len];
            in.get(buf);
            return buf;
        }else{
            throw new UnsupportedOperationException("返回得信息不支持字节流方式读取.对象是=="+message.getClass());
        }
    }

    @Override
    public String getStrBySocketStream() throws IOException {
        throw new UnsupportedOperationException("MinaSocketProxy does not support this method.");
    }

    @Override
    public void send(Object sendMsg) throws IOException {
        if(sendMsg == null) {
            return;
        }
        session.write(sendMsg);
    }

    @Override
    public void skip(long len) throws IOException {
        // Skipping works by reading len bytes and discarding them, so the same wait and IoBuffer
        // rules apply; len is narrowed to int.
        getDataStreamBytes((int)len);
    }

    @Override
    public boolean isConnected() {
        if (!session.isClosing() && session.isConnected()) { //已连接
            return true;
        } else { //未连接
            return false;
        }
    }

    @Override
    public Socket getSocket() {
        throw new UnsupportedOperationException("MinaSocketProxy does not support this method.");
    }

    @Override
    public Object getObject() throws IOException {
        suspend();
        Object message = this.message;
        // Clearing makes the next getObject block in suspend until setMessage delivers a new
        // response.
        this.message = null;//取走后清空, 下一次等新的回应
        if(message instanceof IoBuffer ) {
            IoBuffer in = (IoBuffer) message;
            // Only the bytes after the buffer's current position are copied, so bytes already
            // consumed by getDataStreamBytes are left out; non-buffer messages are returned as
            // they are.
            byte[] buf = new byte[in.remaining()];
            in.get(buf);
            return buf;
        }
        return message;
    }
}
