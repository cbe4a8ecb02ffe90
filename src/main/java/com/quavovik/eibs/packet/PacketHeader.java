/*
 * Collects a message header by copying characters from a PacketScanner until the closing tag named
 * by endTag and its '>' have been read. recycle must run before each read, because inserts append
 * to whatever header already holds.
 */
package com.quavovik.eibs.packet;

public class PacketHeader {

    // member variables -------------------------------------------------------------------------------------

    private char[] header = new char[0];
    /**
     * Characters inserted since the last recycle, equal to header.length.
     */
    private int count;

    // Public Methods ------------------------------------------------------------------------------------------

    /**
     * Returns header.
     *
     * @return Returns the header.
     */
    public char[] getHeader() {
        return header;
    }

    /**
     * 往报文头中写入字符，不局限于单一字符
     *
     * @param src 待写入的字符
     * @return 原样返回src
     */
    public char[] insertChars(char[] src) {
        // Each insert allocates a new array sized for the added characters and copies the old
        // header into it.
        char[] tempheader = new char[header.length + src.length];
        System.arraycopy(header, 0, tempheader, 0, header.length);
        count = count + src.length;
        System.arraycopy(src, 0, tempheader, header.length, src.length);
        header = tempheader;
        return src;
    }

    public char insertChar(char sc) {
        char[] tempheader = new char[header.length + 1];
        System.arraycopy(header, 0, tempheader, 0, header.length);
        count++;
        tempheader[header.length] = sc;
        header = tempheader;
        return sc;
    }

    /**
     * Returns count.
     *
     * @return Returns the count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Reinitializes all variables so that they can be used again.
     */
    public void recycle() {
        header = new char[0];
        count = 0;
    }

    /**
     * 从缓冲区接收报文头
     *
     * @throws Exception 报文头不存在或者报文头配置错误
     */
    public void readHeader(PacketScanner packetScanner, String endTag) throws Exception {

        char[] tag = endTag.toCharArray();
        // 防止报文头配置信息的错误
        try {
            // Copy through the first '/'. For "<head><a/>x</head>rest" with endTag head, this
            // copies "<head><a/".
            while (insertChar(packetScanner.peekChar()) != '/') {
            }

            packetScanner.skipSpaces();

            // skipString 不匹配时不移动位置, 返回的字符不写入报文头
            if (packetScanner.skipString(tag) != tag) {
                while (true) {
                    if (insertChar(packetScanner.peekChar()) == '/') {
                        packetScanner.skipSpaces();
                        if (packetScanner.skipString(tag) == tag) {
                            break;
                        }
                    }
                }
            }
            // The matched tag was skipped rather than copied, so it is appended here.
            insertChars(tag);

            packetScanner.skipSpaces();
            while (true) {
                // Copy through '>', leaving the header as "<head><a/>x</head>" and the scanner at
                // "rest".
                if (insertChar(packetScanner.peekChar()) == '>') {
                    break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Running past the end of the buffer anywhere above ends up as this single exception.
            throw new Exception("报文头不存在或者配置有误");
        }
    }
}
