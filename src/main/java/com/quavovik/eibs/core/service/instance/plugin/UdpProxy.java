/*
 * Holds a DatagramPacket and a DatagramSocket together so both can travel as one object. It has no
 * behaviour of its own, and either reference can be replaced through its setter.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpProxy {

    private DatagramPacket dataPacket;
    private DatagramSocket socket;

    /**
     * Both references are stored exactly as given.
     */
    public UdpProxy(DatagramPacket dataPacket,DatagramSocket socket){
        this.dataPacket = dataPacket;
        this.socket = socket;

    }

    public DatagramPacket getDataPacket() {
        return dataPacket;
    }

    public void setDataPacket(DatagramPacket dataPacket) {
        this.dataPacket = dataPacket;
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }
}
