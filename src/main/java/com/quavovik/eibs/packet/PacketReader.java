/*
 * Holds the raw message characters and a read cursor; PacketScanner reads ch and moves position
 * through these public fields.
 */
package com.quavovik.eibs.packet;

import com.quavovik.eibs.core.frame.ISocketProxy;

import java.io.IOException;

public class PacketReader {
    public char[] ch;
    public int totallength;
    public int position;
    private ISocketProxy socketProxy;

    public PacketReader(ISocketProxy socketProxy, int datalength) {
        ch = new char[datalength];
        this.socketProxy = socketProxy;
        totallength = datalength;
    }

    public void channelRead() throws IOException {
        // ch is replaced by the characters of the returned string.
        ch = socketProxy.getDataStream(totallength).toCharArray();
    }
}
