/*
 * Relays length-prefixed messages. Each message starts with a decimal length header `length` bytes
 * wide. The body passes through the request or response filter chain, chosen by direction, and is
 * re-sent with a new header of the same width. Each loop of a detect thread carries exactly one
 * message.
 */
package com.quavovik.eibs.server.channel.model.impl;

import com.quavovik.eibs.server.channel.server.ChannelServer;
import com.quavovik.eibs.server.connection.Connection;
import com.quavovik.eibs.server.connection.FilterChain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 异步固定通道
 */
public class AsyncFixedChannel extends AsyncChannel {
	private int length;
	private FilterChain chain;

	public AsyncFixedChannel(Connection in, Connection out,
			ChannelServer server, int length, FilterChain chain) {
		super(in, out, server);
		this.length = length;
		this.chain = chain;
	}

	@Override
	protected void detailTransfer(Connection in, Connection out,
			Direction direction) throws IOException {
		InputStream is = in.getInputStream();
		OutputStream os = out.getOutputStream();
		byte[] b = new byte[length];
		IOUtils.readFully(is, b);
		// With length 4 and header "0012", the next read takes a 12-byte body; a header that is
		// not a number throws NumberFormatException.
		b = new byte[Integer.valueOf(new String(b))];
		IOUtils.readFully(is, b);
		if (Direction.REQUEST.equals(direction))
			b = chain.doRequestFilterChain(b);
		if (Direction.RESPONSE.equals(direction))
			b = chain.doResponseFilterChain(b);
		int len = b.length;
		// Zero-pads the new body length to the header width: 37 bytes with width 4 gives "0037",
		// while a longer number such as 12345 keeps all five digits.
		String strLen = String.format("%0" + length + "d", len);
		// The header string is encoded with the platform default charset.
		IOUtils.write(strLen, os);
		IOUtils.write(b, os);
	}

}
