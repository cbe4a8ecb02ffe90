/*
 * A Client bound to one MINA session and the message received on it, with the charset, timeout and
 * caller identity for that exchange. execute builds a MinaSocketProxy through SocketProxyFactry
 * and places it and the identity on the context before the inherited execution runs. The IClient
 * lifecycle is partly empty here: init and connect do nothing because the session is supplied at
 * construction. close and setTimeout act on that session and on the timeout field.
 */
package com.quavovik.eibs.main.client;

import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.frame.IIdentity;
import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.frame.ISocketProxyBuilder;
import com.quavovik.eibs.core.frame.SocketProxyFactry;
import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.MinaSocketProxy;
import com.quavovik.eibs.extension.core.IClient;
import com.quavovik.eibs.main.Client;

import java.io.IOException;

import org.apache.mina.core.session.IoSession;

public class MinaClient extends Client implements IClient{

    private IoSession session;
    private Object message;
    private IIdentity identity;
    private String charset;
    private int timeout;

    public MinaClient(IoSession session, Object message, String charset,
                      int timeout, IIdentity identity) {
        this.session = session;
        this.message = message;
        this.identity = identity;
        this.charset = charset;
        this.timeout = timeout;
    }

    /**
     * 执行交易
     */
    @Override
    public void execute(ITransactionDef transDef, Context context) {
        ISocketProxy socketProxy = null;
        try {
            // The builder reads session, message, charset and timeout when it runs, and passes
            // this client so the proxy can refer back to it.
            socketProxy = SocketProxyFactry
                    .getProxy(new ISocketProxyBuilder() {
                        @Override
                        public ISocketProxy buildSocketProxy()
                                throws IOException {
                            return new MinaSocketProxy(session, message,
                                    charset, timeout, MinaClient.this);
                        }
                    });
        } catch (IOException e) {
            // If building the proxy fails, the error is logged, socketProxy stays null, and that
            // null is still set on the context before execution continues.
            TrnLogFactory.getTrnLog().error(context, e);
        }
        context.setIdentity(identity);
        context.getResource().setSocketProxy(socketProxy);
        super.execute(transDef, context);
    }

    @Override
    public void init() {

    }

    @Override
    public void connect() {

    }

    @Override
    public void close() {
        // closeNow closes the session immediately, without waiting for queued writes to flush.
        session.closeNow();
    }

    @Override
    public void setTimeout(int timeout) {
        // This changes the field that the proxy builder reads.
        this.timeout = timeout;
    }

    @Override
    public IoSession getSession() {
        return session;
    }

}
