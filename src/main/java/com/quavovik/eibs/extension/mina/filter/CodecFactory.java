/*
 * Builds one CustomEncoder and one CustomDecoder at construction and hands the same two instances
 * to every session. The constructors without a header length use 8 bytes, and those without a
 * charset use the platform default. The charset is passed on to both codecs.
 */
package com.quavovik.eibs.extension.mina.filter;

import com.quavovik.eibs.extension.mina.codec.CustomDecoder;
import com.quavovik.eibs.extension.mina.codec.CustomEncoder;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 编解码器生产工厂
 * @see org.apache.mina.filter.codec.ProtocolCodecFactory
 */
public class CodecFactory implements ProtocolCodecFactory {
	private final CustomEncoder encoder;
	private final CustomDecoder decoder;

	/**
	 * 使用默认的CharSet创建编码、解码器
	 */
	public CodecFactory() {
		// Defaults: platform charset and an 8-byte length header.
		this(Charset.defaultCharset(), 8);
	}

	/**
	 * @param charSet 字符集
	 */
	public CodecFactory(Charset charSet) {
		this(charSet, 8);
	}
	
	/**
	 * @param headlength 长度头的字节数
	 */
	public CodecFactory(int headlength) {
		this(Charset.defaultCharset(), headlength);
	}

	/**
	 * @param charSet 字符集
	 * @param headlength 长度头的字节数
	 */
	public CodecFactory(Charset charSet , int headlength) {
		encoder = new CustomEncoder(charSet);
		decoder = new CustomDecoder(charSet, headlength);
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		// The same decoder instance is returned for every session.
		return decoder;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

}
