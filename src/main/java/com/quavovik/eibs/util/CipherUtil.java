package com.quavovik.eibs.util;

import com.quavovik.eibs.coder.impl.DESCoder;
import com.quavovik.eibs.coder.impl.MACCoder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 加解密、摘要、Base64 工具类。<br>
 * 字符串加解密用 DES（密钥由 {@link #setKey(String)} 从种子串确定地生成），密文为Base64；
 * HMAC 用 HmacMD5，密钥为 {@link #initMacKey()} 生成的Base64串；字符串一律按UTF-8转字节。
 */
public class CipherUtil {

	private static final String KEY_DES = "DES";

	/**
	 * Base64解码（忽略换行等非Base64字符）
	 */
	public static byte[] decryptBASE64(String key) throws Exception {
		return Base64.decodeBase64(key.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Base64编码，按MIME格式每76个字符换行（\r\n，末尾也有换行）
	 */
	public static String encryptBASE64(byte[] key) throws Exception {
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
		return MessageDigest.getInstance("MD5").digest(data);
	}

	/**
	 * 字符串(UTF-8)的MD5摘要，32位小写十六进制
	 */
	public static String encryptMD5(String inStr) throws Exception {
		return DigestUtils.md5Hex(inStr.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * SHA-1摘要
	 */
	public static byte[] encryptSHA(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	/**
	 * 字符串(UTF-8)的SHA-1摘要
	 */
	public static byte[] encryptSHA1(String data) throws Exception {
		return encryptSHA(data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 初始化HMAC(HmacMD5)密钥
	 * 
	 * @return Base64编码的密钥（不换行）
	 */
	public static String initMacKey() throws Exception {
		return encryptcommonBASE64(MACCoder.initKey());
	}

	/**
	 * HMAC(HmacMD5)
	 * 
	 * @param key Base64编码的密钥，如 {@link #initMacKey()} 的结果
	 */
	public static byte[] encryptHMAC(byte[] data, String key) throws Exception {
		return MACCoder.encode(data, decryptBASE64(key));
	}

	/**
	 * 由种子串生成DES密钥，同一种子得到同一密钥
	 */
	public static Key setKey(String strKey) {
		if (strKey == null) {
			throw new IllegalArgumentException("key seed is null");
		}
		try {
			return new SecretKeySpec(DESCoder.generateKey(strKey), KEY_DES);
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
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeBase64String(cipher.doFinal(strMing.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("encrypt failed", e);
		}
	}

	/**
	 * 解密 {@link #encryptStr(String, Key)} 生成的Base64密文
	 */
	public static String decryptStr(String strMi, Key key) {
		try {
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plain = cipher.doFinal(Base64.decodeBase64(strMi.getBytes(StandardCharsets.US_ASCII)));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("decrypt failed", e);
		}
	}
}
