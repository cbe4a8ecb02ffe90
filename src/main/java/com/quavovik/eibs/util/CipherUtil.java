/*
 * Thin layer over commons-codec and the project's Base64, DES and MAC coders. It offers Base64 in
 * wrapped and unwrapped form, MD5 and SHA-1 digests, HmacMD5 with a Base64 key string, and DES
 * encryption of strings with a key derived from a seed string. setKey produces the Key that
 * encryptStr and decryptStr both take, and initMacKey produces the string that encryptHMAC later
 * decodes. In the DES methods, checked security exceptions are rethrown as IllegalStateException,
 * so callers need no try block.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.coder.impl.Base64Coder;
import com.quavovik.eibs.coder.impl.DESCoder;
import com.quavovik.eibs.coder.impl.MACCoder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 加解密、摘要、Base64 工具类。<br>
 * 字符串加解密用 DES（密钥由 {@link #setKey(String)} 从种子串确定地生成），密文为Base64；
 * HMAC 用 HmacMD5，密钥为 {@link #initMacKey()} 生成的Base64串；字符串一律按UTF-8转字节。
 */
public class CipherUtil {

	/**
	 * Base64解码（忽略换行等非Base64字符）
	 */
	public static byte[] decryptBASE64(String key) throws Exception {
		return Base64Coder.decodeBase64(key);
	}

	/**
	 * Base64编码，按MIME格式每76个字符换行（\r\n，末尾也有换行）
	 */
	public static String encryptBASE64(byte[] key) throws Exception {
		// The true flag chunks the output into 76-character lines ending in CRLF. The output is
		// pure ASCII, so decoding it as US-ASCII is exact.
		return new String(Base64.encodeBase64(key, true), StandardCharsets.US_ASCII);
	}

	/**
	 * Base64编码，不换行
	 */
	public static String encryptcommonBASE64(byte[] key) throws Exception {
		return Base64.encodeBase64String(key);
	}

	/**
	 * MD5摘要
	 */
	public static byte[] encryptMD5(byte[] data) throws Exception {
		return DigestUtils.md5(data);
	}

	/**
	 * 字符串(UTF-8)的MD5摘要，32位小写十六进制
	 */
	public static String encryptMD5(String inStr) throws Exception {
		// commons-codec hashes the string's UTF-8 bytes and returns 32 lowercase hex characters.
		return DigestUtils.md5Hex(inStr);
	}

	/**
	 * SHA-1摘要
	 */
	public static byte[] encryptSHA(byte[] data) throws Exception {
		return DigestUtils.sha1(data);
	}

	/**
	 * 字符串(UTF-8)的SHA-1摘要
	 */
	public static byte[] encryptSHA1(String data) throws Exception {
		return DigestUtils.sha1(data);
	}

	/**
	 * 初始化HMAC(HmacMD5)密钥
	 * 
	 * @return Base64编码的密钥（不换行）
	 */
	public static String initMacKey() throws Exception {
		// The key bytes from MACCoder are Base64-encoded on one line, so the string can be stored
		// and later passed straight to encryptHMAC.
		return encryptcommonBASE64(MACCoder.initKey());
	}

	/**
	 * HMAC(HmacMD5)
	 * 
	 * @param key Base64编码的密钥，如 {@link #initMacKey()} 的结果
	 */
	public static byte[] encryptHMAC(byte[] data, String key) throws Exception {
		// The Base64 key string is decoded back to raw bytes before MACCoder computes the HmacMD5.
		return MACCoder.encode(data, decryptBASE64(key));
	}

	/**
	 * 由种子串生成DES密钥，同一种子得到同一密钥
	 */
	public static Key setKey(String strKey) {
		try {
			// The bytes DESCoder derives from the seed are wrapped in a SecretKeySpec tagged DES;
			// a GeneralSecurityException becomes unchecked.
			return new SecretKeySpec(DESCoder.generateKey(strKey), "DES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("generate DES key failed", e);
		}
	}

	/**
	 * 加密字符串(UTF-8)
	 * 
	 * @return Base64密文（不换行）
	 */
	public static String encryptStr(String strMing, Key key) {
		try {
			// The text is encrypted as UTF-8 with the raw bytes of the key, and the ciphertext is
			// returned as one Base64 line.
			return Base64.encodeBase64String(DESCoder.encrypt(strMing.getBytes(StandardCharsets.UTF_8), key.getEncoded()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("encrypt failed", e);
		}
	}

	/**
	 * 解密 {@link #encryptStr(String, Key)} 生成的Base64密文
	 */
	public static String decryptStr(String strMi, Key key) {
		try {
			// This reverses encryptStr step by step: Base64-decode, DES-decrypt with the same key
			// bytes, then decode as UTF-8. A GeneralSecurityException from DESCoder surfaces as
			// IllegalStateException.
			return new String(DESCoder.decrypt(Base64.decodeBase64(strMi), key.getEncoded()), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("decrypt failed", e);
		}
	}
}
