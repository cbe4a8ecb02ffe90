/*
 * Cursor operations over a PacketReader's buffer: consuming one character, matching a literal,
 * skipping whitespace and taking the rest. They share and advance one position. Reading past the
 * buffer's end throws ArrayIndexOutOfBoundsException, which PacketHeader turns into its own error.
 */
package com.quavovik.eibs.packet;

import com.quavovik.eibs.core.frame.ISocketProxy;
import com.sun.org.apache.xerces.internal.util.XMLChar;

import java.io.IOException;

public class PacketScanner {

    private PacketReader packetReader;


    public void fillPacket() throws IOException {
        packetReader.channelRead();
    }

    public PacketScanner(ISocketProxy socketProxy, int datalen) {
        setPacketReader(new PacketReader(socketProxy, datalen));
    }

    public void setPacketReader(PacketReader pr) {
        this.packetReader = pr;
    }

    /**
     * 逐个比较待去除字符串每个字符与reader中头部字符是否相同，如果相同则移动position,去除头部字符
     *
     * @param s 待去除字符串[xmlns:xsi]
     * @return 全部相同时返回s，否则返回从当前位置到第一个不同字符(含)为止的字符
     */

    public char[] skipString(char[] s) throws IOException {
        int length = s.length;
        // 创建返回的字符串
        char[] temp = new char[0];
        // 缓存skipstring前的position[xmlns:xsi]
        int beforeSkip = packetReader.position;
        for (int i = 0; i < length; i++) {
            // With position at ">x</" and s = head, the first character already differs, so ">" is
            // returned and position stays put.
            if (packetReader.ch[beforeSkip++] != s[i]) {
                // 字符串长度==beforeSkip-packetReader.position
                temp = new char[beforeSkip - packetReader.position];
                // 缓存到temp里面的string是不相同[=<"]
                System.arraycopy(packetReader.ch, packetReader.position, temp, 0, temp.length);
                // 保留，即position不变
                return temp;
            }
        }
        // On a full match the very array s is returned, so callers test success by reference, as
        // in == tag.
        packetReader.position = packetReader.position + length;
        // 删除成功
        return s;
    }

    // 逐个读scanner内字符，并位移标志位
    public char peekChar() throws IOException {
        // Despite the name, this consumes the character by advancing position.
        return packetReader.ch[packetReader.position++];
    }

    // 获取报文剩余部分
    public char[] getRemaining() {
        // Remaining length is measured from totallength, the size requested from the socket.
        char[] remaining = new char[packetReader.totallength - packetReader.position];
        System.arraycopy(packetReader.ch, packetReader.position, remaining, 0, remaining.length);
        return remaining;
    }

    // 去除空白字符
    public void skipSpaces() {
        // XMLChar.isSpace accepts space, tab, carriage return and line feed.
        while (XMLChar.isSpace(packetReader.ch[packetReader.position])) {
            packetReader.position++;
        }
    }
}
