/*
 * Wraps a transaction invocation as a Callable for an executor. The stored interface name,
 * transaction name and arguments go unchanged to the static Client.scall, and its ResultMsg is
 * returned.
 */
package com.quavovik.eibs.main.client;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

import java.util.concurrent.Callable;

/**
 * @desc 执行交易
 */
public class CallableClient implements Callable<ResultMsg> {

    private String interfaceName;
    private String transactionName;
    private Object[] args;

    public CallableClient(String interfaceName, String transactionName, Object[] objects) {
        this.interfaceName = interfaceName;
        this.transactionName = transactionName;
        this.args = objects;
    }

    @Override
    public ResultMsg call() {
        return Client.scall(interfaceName, transactionName, args);
    }

}
