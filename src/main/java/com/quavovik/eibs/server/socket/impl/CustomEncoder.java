/*
 * Sends messages without adding framing: an IoBuffer passes through, a byte array is wrapped, and
 * anything else is sent as its toString() encoded in the configured charset.
 */
package com.quavovik.eibs.server.socket.impl;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class CustomEncoder extends ProtocolEncoderAdapter {
	private Charset charSet;
	public CustomEncoder(Charset charSet) {
		this.charSet = charSet;
	}
	//报文原样发出: 字符串按字符集转为字节
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		if (message instanceof IoBuffer) {
			out.write(message);
		} else {
			out.write(IoBuffer.wrap(message instanceof byte[] ? (byte[]) message : message.toString().getBytes(charSet)));
		}
	}
}
