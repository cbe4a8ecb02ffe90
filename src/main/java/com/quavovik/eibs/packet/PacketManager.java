/*
 * Static entry points that build a filled Packet and read one part of it, chosen by a text spec.
 */
package com.quavovik.eibs.packet;

import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.util.StringUtil;

import java.io.IOException;

public class PacketManager {

    static final String PACKETHEAD = "head";
    static final String PACKETBODY = "body";

    /**
     * 创建一个报文
     */
    public static Packet createPacket(ISocketProxy socketProxy, String encoding, int datalen) throws IOException {
        Packet packet = new Packet(socketProxy, encoding, datalen);
        // Filling here means every packet returned is ready to read.
        packet.fillPacket();
        return packet;
    }

    /**
     * 取报文某一部分，etag格式为"head:结束标签"或"body"
     */
    public static byte[] readPartOfPacket(String etag, Packet packet) throws Exception {
        if (StringUtil.isEmpty(etag)) {
            return null;
        }
        // "head:head" splits into two parts and reads the header up to the closing head tag, and
        // "body" reads the rest. Prefixes match case-insensitively. Null or empty gives null; any
        // other form, such as "head" alone or three parts, gives an empty array.
        String[] vals = etag.split(":");
        if (vals.length == 2) {
            if (PACKETHEAD.equalsIgnoreCase(vals[0])) {
                return readHeader(packet, vals[1]);
            }
        } else if (vals.length == 1) {
            if (PACKETBODY.equalsIgnoreCase(vals[0])) {
                return readBody(packet);
            }
        }
        return new byte[0];
    }

    private static byte[] readBody(Packet packet) throws Exception {
        return packet.readBody();
    }

    private static byte[] readHeader(Packet packet, String endTag) throws Exception {
        return packet.readHeader(endTag);
    }
}
