package com.quavovik.eibs.coder.impl;

import java.io.UnsupportedEncodingException;

/**
 * Base64算法<br>
 * 作为最常见的一种编码算法，Base64并不能作为信息加密手段，只能是一种最基础的信息编码手段。Base64其设计目标是为了将二进制数据转换为可打印的ASCII码字符，
 * 但这并不是Base64的初衷，实际上Base64是为了处理邮件的编码问题。<br>
 * Base64本质上是一种将二进制数据转成文本数据的方案。对于非二进制数据，是不需要采用这种方式的。Base64是常见的二进制数据编码方案之一，此外还有uuencode、binhex等编码。
 * <br>
 * 算法可逆，但是不安全<br>
 */
public class Base64Coder {

	/**
	 * Used both to turn text into bytes before encoding and to rebuild text after decoding, so
	 * multi-byte characters round-trip.
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * Base64加密
	 * 
	 * @param data
	 *            明文
	 * @return 密文
	 * @throws UnsupportedEncodingException
	 *             编码错误
	 */
	public static String encode(String data) throws UnsupportedEncodingException {
		// The output has no line breaks; encodeSafe gives the chunked form.
		byte[] b = org.apache.commons.codec.binary.Base64.encodeBase64(data.getBytes(ENCODING));
		return new String(b, ENCODING);
	}

	/**
	 * Base64加密(分块输出，每76个字符换行)
	 * 
	 * @param data
	 *            明文
	 * @return 密文
	 * @throws UnsupportedEncodingException
	 *             编码错误
	 */
	public static String encodeSafe(String data) throws UnsupportedEncodingException {
		// true selects chunked output of 76-character lines, each ended by CRLF. A 120-byte input
		// gives 160 characters on three lines: 76, 76 and 8.
		byte[] b = org.apache.commons.codec.binary.Base64.encodeBase64(data.getBytes(ENCODING), true);
		return new String(b, ENCODING);
	}

	/**
	 * Base64解密
	 * 
	 * @param data
	 *            密文
	 * @return 明文
	 * @throws UnsupportedEncodingException
	 *             编码错误
	 */
	public static String decode(String data) throws UnsupportedEncodingException {
		// Characters outside the Base64 alphabet, such as the CRLF from encodeSafe, are skipped.
		// Bytes that are not valid UTF-8 come back as replacement characters.
		byte[] b = org.apache.commons.codec.binary.Base64.decodeBase64(data.getBytes(ENCODING));
		return new String(b, ENCODING);
	}
	
	/**
	 * Base64解密
	 * 
	 * @param data
	 *            密文
	 * @return 明文
	 * @throws UnsupportedEncodingException
	 *             编码错误
	 */
	public static byte[] decodeBase64(String data) throws UnsupportedEncodingException {
		// Returns raw bytes for binary content such as ciphertext, which would not survive the
		// UTF-8 step in decode.
		byte[] b = org.apache.commons.codec.binary.Base64.decodeBase64(data.getBytes(ENCODING));
		return b;
	}
}
