/*
 * Splits an accumulating MINA byte stream into frames whose leading fixed-width field holds the
 * body length as decimal text, and emits each whole frame, header included, as its own buffer. The
 * superclass keeps unread bytes between reads and calls doDecode again while it returns true.
 */
package com.quavovik.eibs.extension.mina.codec;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 自定义解码<br/>
 */
public class CustomDecoder extends CumulativeProtocolDecoder {

    //长度头的字节数
    private int headlength;

    /**
     * @param charset 字符编码方式
     * @param headlength 长度头的字节数
     */
    public CustomDecoder(Charset charset,int headlength){
        this.headlength = headlength;

    }


    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        if (in.remaining() > 0) {
            //长度头尚未接收完整,等待更多数据
            if (in.remaining() < headlength) {
                return false;
            }

            //获取长度头的值
            byte[] sizeBytes = new byte[headlength];
            // Marking first lets reset rewind to the frame start, because the emitted frame must
            // include the header bytes.
            in.mark();
            in.get(sizeBytes,0,headlength);
            // The header is read as trimmed decimal text, so a non-numeric header makes parseInt
            // throw NumberFormatException. For headlength 4 and header "0012", size is 12 and a
            // full frame needs 16 bytes.
            int size = Integer.parseInt(new String(sizeBytes).trim());
            if (size < 0) {
                throw new ProtocolDecoderException("negative length header [" + size + "]");
            }
            in.reset();

            //数据不足一个完整包时,等待更多数据
            if(size + headlength > in.remaining()){
                // The position has already been reset to the header, so the partial frame stays
                // buffered for the next call.
                return false;
            }else{
                //包的总长度 = 包体长度 + 长度头长度

                int totalsize = size + headlength;
                byte[] bytes = new byte[totalsize];
                in.get(bytes , 0 , totalsize);

                //写出去
                out.write(IoBuffer.wrap(bytes));

                //检查是否还有数据，如果还有，尝试继续解析
                if (in.remaining() > 0) {
                    //返回true，父类会自动循环解析。
                    return true;
                } else {
                    // All input has been consumed, so false ends this decoding pass until more
                    // bytes arrive.
                    return false;
                }

            }
        }
        return false;
    }
}
