/*
 * Variant of MinaNioClient for synchronous reads. init turns on read operations in the session
 * config, and loadPloyHandler ignores any handler. connect waits for the connection with no time
 * limit. close drops the session at once and then disposes the connector.
 */
package com.quavovik.eibs.extension.mina.client;

import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoHandler;

/**
 * 同步MinaClient,不能配置Handler, 只能使用ReadFuture获取返回值. <br/>
 * 使用前，需要为connector的Filter Chain 设置合适的codec. <br/>
 * 使用getReadFuture获取返回值时,必须关闭Client
 */
public class SynMinaNioClient extends MinaNioClient {

    /**
     * @param hostname host
     * @param port 端口
     */
    public SynMinaNioClient(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public void init() {
        super.init();
        connector.getSessionConfig().setUseReadOperation(true);
    }

    @Override
    public void connect() {
        // Skips the parent's connector and handler checks and blocks until the connect completes
        // or fails.
        cf = connector.connect(new InetSocketAddress(hostname, port));
        cf.awaitUninterruptibly();
    }

    @Override
    public void loadPloyHandler(IoHandler handler) {
        // 使用read operation的SocketConnector 不可有handler.
    }

    /**
     * 同步client,不等待close future返回,直接关闭Session即可.
     */
    @Override
    public void close(){
        try {
            // finally disposes the connector even if getSession or closeNow throws.
            cf.getSession().closeNow();
        } finally {
            connector.dispose();
        }
    }

}
