package com.quavovik.eibs.server.socket.impl;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class CustomEncoder extends ProtocolEncoderAdapter {
	public CustomEncoder(Charset charSet) {
	}
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
	}
}
