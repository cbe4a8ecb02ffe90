package com.quavovik.eibs.coder.impl;

import com.quavovik.eibs.coder.Coder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * 信息验证码（MAC）算法 是一种消息认证码(Message Authentication Code)算法，实际上是一种带密钥的Hash算法。
 * <br>
 * 可选算法：{@link #HMACMD5}、{@link #HMACSHA1}、{@link #HMACMD2}、{@link #HMACMD4}、
 * {@link #HMACSHA224}、{@link #HMACSHA256}、{@link #HMACSHA384}、{@link #HMACSHA512}，默认采用{@link #HMACMD5}
 * <br>
 * 密钥算法<br>
 * 
 */
public class MACCoder extends Coder {
	/**
	 * MAC算法可选以下多种算法
	 * 
	 * <pre>
	 * HmacMD5 
	 * HmacSHA1 
	 * HmacMD2 
	 * HmacMD4 
	 * HmacSHA256 
	 * HmacSHA384 
	 * HmacSHA512 
	 * </pre>
	 */
	public static final String HMACMD5 = "HmacMD5";

	/**
	 * The names go straight to KeyGenerator and Mac. HmacMD2 and HmacMD4 are not among the JDK's
	 * standard Mac names, so they resolve through Bouncy Castle.
	 */
	public static final String HMACMD2 = "HmacMD2";
	public static final String HMACMD4 = "HmacMD4";
	public static final String HMACSHA1 = "HmacSHA1";
	public static final String HMACSHA256 = "HmacSHA256";
	public static final String HMACSHA384 = "HmacSHA384";
	public static final String HMACSHA512 = "HmacSHA512";
	public static final String HMACSHA224 = "HmacSHA224";

	/**
	 * 初始化HMAC密钥
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] initKey() throws NoSuchAlgorithmException {
		// HmacMD5 is the default for every overload that takes no algorithm.
		return initKey(HMACMD5);
	}

	/**
	 * 初始化HMAC密钥
	 * 
	 * @param algorithm
	 *            算法
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] initKey(String algorithm) throws NoSuchAlgorithmException {
		// No init call, so the provider picks the default key length and its own random source.
		// Every call returns a different key.
		KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
		SecretKey secretKey = keyGenerator.generateKey();
		return secretKey.getEncoded();
	}

	/**
	 * 初始化HMAC密钥
	 * 
	 * @param strKey
	 *            密钥种子
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] generateKey(String strKey) throws NoSuchAlgorithmException {
		return generateKey(strKey, HMACMD5);
	}

	public static byte[] generateKey(String strKey, String algorithm) throws NoSuchAlgorithmException {
		// Unlike Coder.getSecureRandom, a null strKey is not handled here and throws
		// NullPointerException at getBytes.
		KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
		SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
		secureRandom.setSeed(strKey.getBytes());
		// With no size, the algorithm's default key length is used. The same string and algorithm
		// then give the same key.
		keyGenerator.init(secureRandom);
		SecretKey secretKey = keyGenerator.generateKey();
		return secretKey.getEncoded();
	}

	/**
	 * 初始化HMAC密钥
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String generateKeyHex(String strKey) throws NoSuchAlgorithmException {
		return generateKeyHex(strKey, HMACMD5);
	}

	public static String generateKeyHex(String strKey, String algorithm) throws NoSuchAlgorithmException {
		byte[] b = generateKey(strKey, algorithm);
		// Hex.encode gives two ASCII hex characters per byte, so a 16-byte key becomes 32
		// characters.
		return new String(Hex.encode(b));
	}

	/**
	 * 初始化HMAC密钥
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String initKeyHex() throws NoSuchAlgorithmException {
		return initKeyHex(HMACMD5);
	}

	/**
	 * 初始化HMAC密钥
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String initKeyHex(String algorithm) throws NoSuchAlgorithmException {
		byte[] b = initKey(algorithm);
		return new String(Hex.encode(b));
	}

	/**
	 * HMAC加密
	 * 
	 * @param data
	 *            数据
	 * @param key
	 *            密钥
	 * @return 密文
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public static byte[] encode(byte[] data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
		return encode(data, key, HMACMD5);
	}

	/**
	 * HMAC加密
	 * 
	 * @param data
	 *            数据
	 * @param key
	 *            密钥
	 * @param algorithm
	 *            算法
	 * @return 密文
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public static byte[] encode(byte[] data, byte[] key, String algorithm) throws NoSuchAlgorithmException,
			InvalidKeyException {
		// The algorithm is stored on the key and read back, so Mac and key always agree. HMAC
		// takes keys of any non-empty length; an empty array throws IllegalArgumentException.
		SecretKey secretKey = new SecretKeySpec(key, algorithm);
		Mac mac = Mac.getInstance(secretKey.getAlgorithm());
		mac.init(secretKey);
		// Output length is fixed by the hash, whatever the data length: 16 bytes for HmacMD5, 32
		// for HmacSHA256.
		return mac.doFinal(data);
	}

	/**
	 * HMAC加密(返回值为16进制的字符串)
	 * 
	 * @param data
	 *            数据
	 * @param key
	 *            密钥
	 * @return 密文
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public static String encodeHex(byte[] data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
		// Uses HmacMD5, so the result is always 32 hex characters.
		return encodeHex(data, key, HMACMD5);
	}

	/**
	 * HMAC加密(返回值为16进制的字符串)
	 * 
	 * @param data
	 *            数据
	 * @param key
	 *            密钥
	 * @param algorithm
	 *            算法
	 * @return 密文
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public static String encodeHex(byte[] data, byte[] key, String algorithm) throws NoSuchAlgorithmException,
			InvalidKeyException {
		byte[] b = encode(data, key, algorithm);
		// Two hex characters per byte: a 16-byte HmacMD5 tag gives 32 characters, a 64-byte
		// HmacSHA512 tag gives 128.
		return new String(Hex.encode(b));
	}
}
