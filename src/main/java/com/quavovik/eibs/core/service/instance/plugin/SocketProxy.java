/*
 * Wraps a blocking java.net.Socket as an ISocketProxy, either opening a new connection with
 * connect and receive timeouts or taking over an existing socket. Reads come in several framings:
 * exactly len bytes, a four-byte int, a single read of up to 1024 bytes, or accumulation until the
 * text looks like a complete XML document. Writes accept a String, encoded with the current
 * encoding, or a byte array. The encoding field serves both text reads and writes and can be
 * changed between calls, and each operation logs through the Context.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.common.log.ILog;
import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.service.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.commons.io.IOUtils;

/**
 * 字节流读取的封装
 *
 */
public class SocketProxy implements ISocketProxy {

    private ILog log = TrnLogFactory.getTrnLog();
    private String encoding;
    private Socket socket;
    private Context context;

    public SocketProxy(SocketAddress addrress, int connectTimeout, int receiveTimeout, String encoding,
                       Context context) throws IOException {

        this.context = context;
        socket = new Socket();
        this.encoding = encoding;
        // SO_TIMEOUT is set before connect, so every later blocking read throws
        // SocketTimeoutException after receiveTimeout milliseconds.
        socket.setSoTimeout(receiveTimeout);
        socket.connect(addrress, connectTimeout);
        log.debug(context, "Create Socket agent successfully.");
    }

    public SocketProxy(Socket socket, String encoding, Context context) {

        this.context = context;
        this.socket = socket;
        this.encoding = encoding;
        log.debug(context, "Create Socket agent successfully.");
    }

    public void close() {
        IOUtils.closeQuietly(socket);
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getDataStream(int len) throws IOException{

        String s = new String(getDataStreamBytes(len), encoding);
        log.debug(context, "Read the content of input stream is " + s);
        return s;
    }

    public byte[] getDataStreamBytes(int len) throws IOException {

        log.debug(context, "Read [" + len + " bytes] from input stream");
        byte[] buf = new byte[len];
        // This only logs; the read below still goes ahead and fails with an IOException.
        if (socket.isClosed()) {
            log.debug(context, "socket is closed before read.");
        }
        try {
            // readFully blocks until all len bytes arrive. If the stream ends early it throws
            // EOFException, which becomes InterfaceException code EOF01, reported apart from other
            // IO errors.
            IOUtils.readFully(socket.getInputStream(), buf);
        } catch (Exception e) {
            if (e instanceof EOFException) {
                throw new InterfaceException("EOF01", "空包不进行处理", e);
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            // readFully declares only IOException, so anything that reaches this line is unchecked
            // and is rethrown unchanged.
            throw (RuntimeException) e;
        }
        return buf;
    }

    public String getStrBySocketStream() throws IOException{
        String s = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = 0;
        // Reads 100-byte chunks and decodes the whole accumulated buffer again after each one, so
        // a multi-byte character split across chunks is decoded whole once its remaining bytes
        // arrive.
        byte[] buffer = new byte[100];
        while((len = socket.getInputStream().read(buffer)) != -1) {
            bos.write(buffer, 0, len);
            byte[] buf = bos.toByteArray();
            s = new String(buf, encoding);
            // The first '>' is taken as the end of the XML declaration. For "<?xml
            // version="1.0"?><root><a/></root>", ss is "<root><a/></root>" and xmlroot is "root";
            // "</root>" is found, so the whole text is returned. If the stream ends first, null is
            // returned.
            int index = s.indexOf(">");
            if (index == -1) {

                continue;
            }
            String ss = s.substring(index+1);
            if (ss.startsWith("<") && ss.endsWith("/>")) {
                return s;
            } else {
                int index2 = ss.indexOf("<");
                int index3 = ss.indexOf(">");
                if (index2 == -1 || index3 == -1) {
                    continue;
                }
                String xmlroot = ss.substring(index2+1, index3);
                if (ss.contains("</" + xmlroot + ">")) {
                    return s;
                } else {
                    continue;
                }
            }
        }
        return null;
    }

    public void send(Object message) throws IOException {

        if (message == null) {
            log.debug(context, "No message to send.");
            return;
        }

        byte[] msgbytes = null;
        if (message instanceof String) {
            msgbytes = ((String) message).getBytes(encoding);
        } else if (message instanceof byte[]) {
            msgbytes = (byte[]) message;
        }
        log.trace(context, "Write ["
                + msgbytes.length + " bytes] to output stream, content is "
                + message);

        // If the socket is closed or was never connected, the message is dropped without error.
        if (isSocketValid(socket)) {
            log.debug(context, "Start sending message.");
            IOUtils.write(msgbytes, socket.getOutputStream());
        }
    }

    public void writeInt(int length) throws IOException {
        log.debug(context, "Write int = " + length);
        DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
        // Writes the int as four big-endian bytes straight to the socket, so 300 goes out as 00 00
        // 01 2C.
        dos.writeInt(length);
    }

    public int readInt() throws IOException {
        DataInputStream dis = new DataInputStream(socket.getInputStream());
        // Blocks for four big-endian bytes and throws EOFException if the stream ends first.
        int len = dis.readInt();
        log.debug(context, "read int = " + len);
        return len;
    }

    public void skip(long len) throws IOException {

        log.debug(context, "Skip [" + len + " bytes] from input stream.");
        // Throws EOFException if the stream ends before len bytes have been skipped.
        IOUtils.skipFully(socket.getInputStream(), len);
    }

    private boolean isSocketValid(Socket socket) {

        boolean closed = socket.isClosed() || (!socket.isConnected());
        if (!closed) {
            return true;
        }
        return false;
    }

    /**
     * Return socket connect state.
     */
    public boolean isConnected() {
        if (!socket.isClosed() && socket.isConnected()) { //已连接

            return true;
        } else { //未连接

            return false;
        }
    }

    public Object[] readDataByBuffer() throws IOException{

        Object[] obj = new Object[2];

        byte[] buffer = new byte[1024];
        int len = -1;

        byte[] temp = null;
        // A single read returns whatever is available, up to 1024 bytes. obj[0] holds the count as
        // an Integer, or -1 at end of stream. obj[1] holds a copy trimmed to that count, or null
        // at end of stream.
        len = socket.getInputStream().read(buffer);

        if(len != -1){

            temp = new byte[len];

            System.arraycopy(buffer, 0, temp, 0, len);
        }

        obj[0] = len;
        obj[1] = temp;

        return obj;
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public Object getObject() throws IOException {
        // Socket reads work on bytes and strings only, so there is no object form and this returns
        // null.
        return null;
    }
}
