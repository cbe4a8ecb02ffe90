package com.quavovik.eibs.extension.mina.codec;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 自定义编码<br/>
 */
public class CustomEncoder extends ProtocolEncoderAdapter {


    /**
     * @param charSet 字符编码方式
     */
    public CustomEncoder(Charset charSet){
    }

    /**
     * 不对message编码
     * @param session 当前Session
     * @param message 消息
     * @param out 编码输出
     */
    @Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
	}
    
}
