package com.quavovik.eibs.coder.impl;

import com.quavovik.eibs.coder.SymmetryCoder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * AES(Advanced Encryption Standard),高级数据加密标准<br>
 * 
 * 密钥算法<br>
 * <li>java实现<br>
 * AES是一种对称加密算法，用以替代DES，分组长度128bit<br>
 * Java支持128bit、192bit、256bit长度密钥<br>
 * 
 */
public class AESCoder extends SymmetryCoder {

	/**
	 * ALGORITHM 算法名称 <br>
	 * 
	 * <pre>
	 * AES                  		KeyGenerator 16/24/32 byte key
	 * </pre>
	 */
	private static final String KEY_ALGORITHM = "AES";

	private static final int KEY_SIZE_128 = 128;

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
		return SymmetryCoder.encrypt(data, key, KEY_ALGORITHM);
	}

	/**
	 * 生成随机密钥
	 * 
	 * @return 密钥
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] initKey() throws NoSuchAlgorithmException {
		return generateKey(null, KEY_SIZE_128, KEY_ALGORITHM);
	}

	/**
	 * 由密钥种子生成密钥，相同种子生成相同密钥
	 * 
	 * @param strKey
	 *            密钥种子
	 * @return 密钥
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] generateKey(String strKey) throws NoSuchAlgorithmException {
		return generateKey(strKey, KEY_SIZE_128, KEY_ALGORITHM);
	}
}
