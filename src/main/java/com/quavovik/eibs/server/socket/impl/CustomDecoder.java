/*
 * Splits a cumulative MINA byte stream into length-prefixed frames, each beginning with a
 * fixed-width text header that holds the body length in decimal. A frame is passed on, header
 * included, only once the header and the whole body have arrived. Returning false leaves the
 * unread bytes for the parent class to hold until more data comes.
 */
package com.quavovik.eibs.server.socket.impl;

import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.PropertyUtil;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class CustomDecoder extends CumulativeProtocolDecoder {
	/** 固定报文头长度 */
	private int headlength;
	private int errorheadlength;

	/**
	 * The charset is accepted but not stored, so the header is parsed with the platform default
	 * charset.
	 */
	public CustomDecoder(Charset charset, int headlength) {
		this.headlength = headlength;
	}

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		if (in.remaining() > 0) {
			byte[] sizeBytes = new byte[headlength];
			// 报文头未接收完整，继续接受
			if (in.remaining() < headlength) {
				return false;
			}
			// 先将position标记到可读位置。
			in.mark();
			try {
				in.get(sizeBytes, 0, headlength);
			} catch (Exception e) {
				in.reset();
				errorheadlength = in.remaining();
				sizeBytes = new byte[errorheadlength];
				in.get(sizeBytes, 0, errorheadlength);
				LogUtil.getLogger("error").error("渠道接收报文头长度不足[" + headlength + "位],已接受到的报文["
						+ new String(sizeBytes, PropertyUtil.getProperty("cfg/config.properties", "SYS_ENCODING")) + "]");
				// 报文头长度不足，关闭会话
				session.closeOnFlush();
				throw e;
			}
			// 解析数据长度，取得数据体长度
			int size = Integer.parseInt(new String(sizeBytes).trim());
			if (size < 0) {
				throw new ProtocolDecoderException("negative length header [" + size + "]");
			}
			int totalsize = size + headlength;
			// 恢复position
			in.reset();
			int remaintSize = in.remaining();
			// 消息体长度不够，继续接受
			if (totalsize > remaintSize) {
				in.mark();
				byte[] bytes = new byte[remaintSize];
				in.get(bytes, 0, remaintSize);
				in.reset();
				session.setAttribute(session.getId(), bytes);
				return false;
			}
			// 读取完整报文
			byte[] bytes = new byte[totalsize];
			in.get(bytes, 0, totalsize);
			// 将解析的数据输出，供下一个过滤器使用。
			out.write(IoBuffer.wrap(bytes));
			// Returning true makes the parent call doDecode again for the next frame already in
			// the buffer.
			if (in.remaining() > 0) {
				return true;
			}
		}
		return false;
	}
}
