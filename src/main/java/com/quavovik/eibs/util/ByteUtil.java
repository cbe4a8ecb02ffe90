/*
 * Converts between ints and byte arrays in big-endian and little-endian order, and between bytes
 * and bit strings or hex strings. Each flg overload picks the big-endian method when flg is 0 and
 * the little-endian one otherwise. Multi-byte values are built by shifting 8 bits per byte, and
 * each byte is masked with 0xFF so negative bytes do not sign-extend into the result.
 */
package com.quavovik.eibs.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Hex;

/**
 * 字节转换工具类。<br>
 * 无后缀的方法按网络字节序（大端，高位在前）；后缀C的方法按C/x86字节序（小端，低位在前）；
 * 带 flg 参数的方法 flg==0 为大端，其它值为小端。
 */
public class ByteUtil {

	/**
	 * 字节转8位二进制串（高位在前），如 (byte)0x81 得到 "10000001"
	 */
	public static String byte2bits(byte b) {
		StringBuilder sb = new StringBuilder(8);
		for (int i = 7; i >= 0; i--) {
			// The shift keeps sign bits, but &1 keeps only bit i. For example, (byte)0x81 (-127)
			// yields 1,0,0,0,0,0,0,1.
			sb.append((b >> i) & 1);
		}
		return sb.toString();
	}

	/**
	 * 8位以内的二进制串（高位在前）转字节
	 */
	public static byte bit2byte(String bits) {
		// The bits are parsed as an int and then narrowed: "11111111" gives 255, which becomes
		// (byte)-1, and a longer string keeps only its low 8 bits, so "100000001" gives 1.
		return (byte) Integer.parseInt(bits, 2);
	}

	/**
	 * 字节数组的一段（大端，最多4字节）转整型
	 */
	@Deprecated
	public static int bytes2int(byte[] b, int off, int len) {
		int value = 0;
		for (int i = off; i < off + len; i++) {
			// Each new byte pushes the earlier ones up, so {0x01,0x02} gives 0x0102 = 258. With
			// more than 4 bytes the earliest bytes shift out. A high bit set in the
			// fourth-from-last byte makes the result negative; for example, four 0xFF bytes give
			// -1.
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/**
	 * 字节数组（大端，1~4字节）转整型
	 */
	public static int bytesToInt(byte[] bytes) {
		return bytes2int(bytes, 0, bytes.length);
	}

	/**
	 * 字节数组（小端，1~4字节）转整型
	 */
	public static int bytesToIntC(byte[] bytes) {
		int value = 0;
		// Walking from the last byte makes it the most significant one, so {0x01,0x02} gives
		// 0x0201 = 513.
		for (int i = bytes.length - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * 字节数组转整型，flg==0 大端，否则小端
	 */
	public static int bytesToInt(byte[] bytes, int flg) {
		return flg == 0 ? bytesToInt(bytes) : bytesToIntC(bytes);
	}

	/**
	 * 两字节（大端）转无符号整型(0~65535)
	 */
	public static int byteToShort(byte[] b) {
		// Because both bytes are masked, the result is never negative; for example, {0xFF,0xFE}
		// gives 65534.
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	/**
	 * 两字节（小端）转无符号整型(0~65535)
	 */
	public static int byteToShortC(byte[] b) {
		return ((b[1] & 0xFF) << 8) | (b[0] & 0xFF);
	}

	/**
	 * 两字节转无符号整型，flg==0 大端，否则小端
	 */
	public static int byteToShort(byte[] b, int flg) {
		return flg == 0 ? byteToShort(b) : byteToShortC(b);
	}

	/**
	 * 整型转指定长度的字节数组（大端），超出长度的高位被截掉
	 */
	public static byte[] int2bytes(int i, int len) {
		byte[] b = new byte[len];
		for (int k = 0; k < len && k < 4; k++) {
			// The array is filled from its right end. k stops at 4 because an int has only 4
			// bytes, so int2bytes(258, 3) gives {0x00,0x01,0x02} and any len above 4 leaves
			// leading zero bytes, even for a negative int.
			b[len - 1 - k] = (byte) (i >>> (8 * k));
		}
		return b;
	}

	/**
	 * 整型转4字节（大端）
	 */
	public static byte[] intToBytes(int i) {
		return int2bytes(i, 4);
	}

	/**
	 * 整型转4字节（小端）
	 */
	public static byte[] intToBytesC(int i) {
		byte[] b = new byte[4];
		for (int k = 0; k < 4; k++) {
			// The lowest byte goes first, so 258 becomes {0x02,0x01,0x00,0x00}.
			b[k] = (byte) (i >>> (8 * k));
		}
		return b;
	}

	/**
	 * 整型转4字节，flg==0 大端，否则小端
	 */
	public static byte[] intToBytes(int i, int flg) {
		return flg == 0 ? intToBytes(i) : intToBytesC(i);
	}

	/**
	 * 整型（低16位）转2字节（大端）
	 */
	public static byte[] shortToByte(int number) {
		// Bits above the low 16 are dropped, so 0x12345 becomes {0x23,0x45}.
		return new byte[] { (byte) (number >>> 8), (byte) number };
	}

	/**
	 * 整型（低16位）转2字节（小端）
	 */
	public static byte[] shortToByteC(int number) {
		return new byte[] { (byte) number, (byte) (number >>> 8) };
	}

	/**
	 * 整型（低16位）转2字节，flg==0 大端，否则小端
	 */
	public static byte[] shortToByte(int number, int flg) {
		return flg == 0 ? shortToByte(number) : shortToByteC(number);
	}

	/**
	 * 字节数组转大写十六进制串，如 {0x1A,0x02} 得到 "1A02"
	 */
	public static String parseByte2HexStr(byte[] buf) {
		// The false argument selects uppercase hex digits.
		return buf == null ? null : Hex.encodeHexString(buf, false);
	}

	/**
	 * 十六进制串（大小写均可）转字节数组
	 */
	public static byte[] parseHexStr2Byte(String hexStr) {
		if (hexStr == null) {
			return null;
		}
		// Each pair of characters becomes one byte, so "1a02" gives {0x1A,0x02}. For an odd length
		// the last character is ignored, and a non-hex character throws NumberFormatException.
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * 字节数组按字符集转字符串
	 */
	public static String bytes2Str(byte[] buffer, String charset) throws UnsupportedEncodingException {
		return new String(buffer, charset);
	}

	/**
	 * 字节数组按平台默认字符集转字符串
	 */
	public static String bytes2Str(byte[] buffer) throws UnsupportedEncodingException {
		// Passes the default charset's name, which the JVM always supports.
		return bytes2Str(buffer, Charset.defaultCharset().name());
	}
}
