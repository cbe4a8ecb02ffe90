/*
 * Holds one fixed-length message received through a socket proxy and hands out its header and body
 * as bytes in a chosen encoding. fillPacket must load the data before any read. readHeader
 * consumes characters up to the end tag, so calling it before readBody leaves the body with only
 * what follows the header.
 */
package com.quavovik.eibs.packet;

import com.quavovik.eibs.core.frame.ISocketProxy;

import java.io.IOException;

/**
 * 报文类
 *
 */
public class Packet {

    private PacketHeader packetHeader;
    private PacketScanner packetScanner;
    private int packetlength;
    private String encode;

    public Packet(ISocketProxy socketProxy, String encoding, int datalen) {
        packetlength = datalen;
        encode = encoding;
        packetScanner = new PacketScanner(socketProxy, datalen);
        packetHeader = new PacketHeader();
    }

    public int getPacketlength() {
        return packetlength;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    public String getEncode() {
        return encode;
    }

    public byte[] readHeader(String endTag) throws Exception {
        packetHeader.recycle();
        packetHeader.readHeader(packetScanner, endTag);
        char[] head = packetHeader.getHeader();
        if (head.length > 0) {
            // Characters are re-encoded with encode; an unknown charset name throws
            // UnsupportedEncodingException.
            return new String(head).getBytes(encode);
        }
        return new byte[0];
    }

    public byte[] readBody() throws Exception {
        char[] body = packetScanner.getRemaining();
        if (body.length > 0) {
            return new String(body).getBytes(encode);
        }
        return new byte[0];
    }

    public void fillPacket() throws IOException {
        packetScanner.fillPacket();
    }
}
