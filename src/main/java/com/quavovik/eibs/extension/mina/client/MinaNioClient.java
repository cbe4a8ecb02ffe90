/*
 * Wraps a MINA NIO socket connector as a client for one host and port. init must run first: it
 * creates the connector and adds the codec filter and then the thread-pool filter. After init,
 * addFilter appends more filters and loadPloyHandler sets the handler, which connect requires.
 * connect stores the connect future, and getSession and close both read it. The timeout field
 * limits the connect attempt, the wait in connect and the wait for the session to close in close.
 */
package com.quavovik.eibs.extension.mina.client;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.threadpool.NamedThreadFactory;
import com.quavovik.eibs.extension.core.IClient;
import com.quavovik.eibs.extension.core.IMinaService;
import com.quavovik.eibs.server.IServerInstance;
import com.quavovik.eibs.server.socket.impl.BeProtocolCodecFactoryWrapper;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Mina Nio Client, 可作为异步Client使用
 */
public class MinaNioClient implements IClient, IMinaService {

    /**
     * socket地址
     */
    protected String hostname;

    /**
     * socket端口
     */
    protected int port;

    /**
     * Mina Nio Connector
     */
    protected NioSocketConnector connector;

    /**
     * Mina Nio Connector 连接 Future
     */
    protected ConnectFuture cf;

    /**
     * 连接超时,默认3000毫秒
     */
    private int timeout = 3000;

    /**
     * Passed to BeProtocolCodecFactoryWrapper in init; stays null when the two-argument
     * constructor is used.
     */
    Map<String, String> props;

    /**
     * @param hostname host
     * @param port 端口
     */
    public MinaNioClient(String hostname, int port){
        this.hostname = hostname;
        this.port = port;
    }

    public MinaNioClient(String hostname, int port,Map<String, String> props){
       this.hostname = hostname;
       this.port = port;
       this.props = props;
    }

    @Override
    public void init() {
        try {
            // Any failure while building the connector or its filters is rethrown as
            // InterfaceException with code "02301".
            connector = new NioSocketConnector(IServerInstance.DEFAULT_IO_THREADS);
            connector.setConnectTimeoutMillis(timeout);
            connector.getSessionConfig().setTcpNoDelay(true);
            connector.getSessionConfig().setKeepAlive(true);

            // Codec is added before the executor, so bytes are decoded on the I/O thread and the
            // decoded messages are handed to the worker pool.
            addFilter("codec", new ProtocolCodecFilter(new BeProtocolCodecFactoryWrapper(this.props)));
            addFilter("threadPool",
                    new ExecutorFilter(Executors.newCachedThreadPool(new NamedThreadFactory("MinaClientWorker", true))));
        } catch (Exception e) {
            throw new InterfaceException("02301", e);
        }
    }

    @Override
    public void connect() {
        // Throws NullPointerException when init has not run, and the next check throws when no
        // handler was loaded.
        checkNullPointer();

        IoHandler handler = connector.getHandler();

        if (null == handler) {
            throw new NullPointerException("IoHandler not set.");
        }

        cf = connector.connect(new InetSocketAddress(hostname, port));
        // Waits at most timeout ms and does not throw if the connect fails or is still pending;
        // the outcome is only visible through cf.
        cf.awaitUninterruptibly(timeout);

    }

    @Override
    public IoSession getSession() {
        // cf is null until connect has run, so calling this first throws NullPointerException.
        return cf.getSession();
    }

    @Override
    public void close(){

        // 连接成功时,先等待Session关闭,再释放connector
        if(cf != null && cf.getException() == null){
            // Waits at most timeout ms; if the peer has not closed by then, the connector is
            // disposed anyway.
            cf.getSession().getCloseFuture().awaitUninterruptibly(timeout);
        }
        if (connector != null){
            connector.dispose();
        }
    }

    @Override
    public void setTimeout(int timeout) {
        // If the connector does not exist yet, init picks up the stored value when it builds the
        // connector.
        this.timeout = timeout;
        if (connector != null) {
            connector.setConnectTimeoutMillis(timeout);
        }
    }

    @Override
    public void addFilter(String name, IoFilter filter) {
        checkNullPointer();
        // Filters go to the end of the chain, so filters added after init sit behind the
        // threadPool executor.
        connector.getFilterChain().addLast(name, filter);
    }

    @Override
    public void loadPloyHandler(IoHandler handler) {
        checkNullPointer();

        connector.setHandler(handler);
    }

    /**
     * 检查空指针
     */
    private void checkNullPointer() {
        if (null == connector) {
            throw new NullPointerException("NioSocketConnector not initialized.");
        }
    }

}
