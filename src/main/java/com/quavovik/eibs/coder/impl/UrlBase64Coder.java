package com.quavovik.eibs.coder.impl;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.UrlBase64;

/**
 * URL编码
 * 
 */
public class UrlBase64Coder {
	/**
	 * The same charset is used for the text in both directions, so multi-byte characters
	 * round-trip.
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * URL编码
	 * 
	 * @param data
	 *            明文
	 * @return 密文
	 * @throws UnsupportedEncodingException
	 *             编码错误
	 */
	public static String encode(String data) throws UnsupportedEncodingException {
		// Uses '-' and '_' in place of '+' and '/' and pads with '.', so the output fits in URLs.
		// Base64Coder cannot read this output.
		byte[] b = UrlBase64.encode(data.getBytes(ENCODING));
		return new String(b, ENCODING);
	}

	/**
	 * URL解码
	 * 
	 * @param data
	 *            密文
	 * @return 明文
	 * @throws UnsupportedEncodingException
	 *             编码错误
	 */
	public static String decode(String data) throws UnsupportedEncodingException {
		byte[] b = UrlBase64.decode(data.getBytes(ENCODING));
		// Only input in this URL alphabet decodes.
		return new String(b, ENCODING);
	}
}
