package com.quavovik.eibs.coder.impl;

import com.quavovik.eibs.coder.SymmetryCoder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * DES(Data Encryption Standard),数据加密标准<br>
 * 
 * 密钥算法<br>
 * <li>java实现<br>
 * DES是一种对称加密算法，所谓对称加密算法是指：加密和解密使用相同密钥的算法<br>
 * Java 6仅支持56bit密钥<br>
 * bouncy castle支持56bit、64bit、80bits、128bits、192bits、256bits长度密钥<br>
 * 
 * 
 */
public class DESCoder extends SymmetryCoder {

	/**
	 * ALGORITHM 算法名称 <br>
	 * 可替换为以下任意一种算法，同时key值的size相应改变。
	 * 
	 * <pre>
	 * DES                  		KeyGenerator 8 byte key
	 * DESede                  	KeyGenerator 24 byte key
	 * HmacMD5              		KeyGenerator (optional) 
	 * HmacSHA1             		KeyGenerator (optional) 
	 * HmacSHA256           	KeyGenerator (optional)
	 * </pre>
	 */
	private static final String KEY_ALGORITHM = "DES";

	/**
	 * Bits passed to KeyGenerator.init. Whether 64 is accepted depends on which provider serves
	 * the DES lookup.
	 */
	public static final int KEY_SIZE_64 = 64;

	/**
	 * 56 key bits plus one parity bit in each byte give the 8-byte DES key: 56 + 8 = 64.
	 */
	public static final int KEY_SIZE_56 = 56;

	/**
	 * 解密
	 * 
	 * @param data
	 *            密文
	 * @param key
	 *            密钥
	 * @return 明文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] decrypt(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// key must be the same bytes encrypt used. Decryption also needs the same provider default
		// transformation.
		return SymmetryCoder.decrypt(data, key, KEY_ALGORITHM);
	}

	/**
	 * 加密
	 * 
	 * @param data
	 *            明文
	 * @param key
	 *            密钥
	 * @return 密文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] encrypt(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// The key bytes go to SecretKeySpec unchanged, so initKey or generateKey output can be
		// passed straight in.
		return SymmetryCoder.encrypt(data, key, KEY_ALGORITHM);
	}

	/**
	 * 生成密钥
	 * 
	 * @param keySize
	 *            密钥长度
	 * @return 密钥
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public static byte[] initKey(int keySize) throws NoSuchAlgorithmException, NoSuchProviderException {
		// No seed string, so each call produces a fresh random key.
		return generateKey(null, keySize);
	}

	/**
	 * 生成密钥
	 * 
	 * @return 密钥
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public static byte[] initKey() throws NoSuchAlgorithmException, NoSuchProviderException {
		// 56 is the default size for both initKey() and generateKey(String).
		return initKey(KEY_SIZE_56);
	}

	public static byte[] generateKey(String strKey, int keySize) throws NoSuchAlgorithmException {
		// The same string and size give the same key bytes. Two parties can then derive the key
		// instead of exchanging it.
		return generateKey(strKey, keySize, KEY_ALGORITHM);
	}

	public static byte[] generateKey(String strKey) throws NoSuchAlgorithmException {
		// Changing KEY_SIZE_56 here changes every key derived from an existing string.
		return generateKey(strKey, KEY_SIZE_56);
	}
}
