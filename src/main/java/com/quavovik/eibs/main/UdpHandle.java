/*
 * Runs one transaction for a received UDP datagram on its own thread. A constructor stores either
 * the decoded text or the raw bytes, together with a UdpProxy that wraps the packet and socket.
 * When execute is invoked with the transaction context, it puts that proxy on the context's
 * resource and then delegates to the inherited execution.
 */
package com.quavovik.eibs.main;

import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.UdpProxy;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * @desc udp服务端
 */
public class UdpHandle extends Client implements Runnable {

    private String interfaceName = null;
    private String transactionName = null;
    private String revStr = null;
    private UdpProxy udpProxy;
    /**
     * A non-null buffer selects byte mode in run; the string constructor leaves it null.
     */
    private byte[] buffer = null;

    public UdpHandle(String interfaceName, String transactionName, String revStr,
                     DatagramPacket dataPacket, DatagramSocket socket) {
        this.interfaceName = interfaceName;
        this.transactionName = transactionName;
        this.revStr = revStr;
        udpProxy = new UdpProxy(dataPacket, socket);
    }

    public UdpHandle(String interfaceName, String transactionName, byte[] buffer,
                     DatagramPacket dataPacket, DatagramSocket socket) {
        this.interfaceName = interfaceName;
        this.transactionName = transactionName;
        this.buffer = buffer;
        udpProxy = new UdpProxy(dataPacket, socket);
    }

    @Override
    public void execute(ITransactionDef transDef, Context context) {
        // This is set before delegating, so the proxy is already on the resource when inherited
        // execution starts.
        context.getResource().setUdpProxy(udpProxy);
        super.execute(transDef, context);
    }

    /**
     * 以接收到的数据执行交易
     */
    @Override
    public void run() {
        // Exactly one payload is sent, as a one-element argument array: the bytes if present,
        // otherwise the text.
        call(this.interfaceName, this.transactionName, new Object[] { buffer != null ? buffer : revStr });
        return;
    }

}
