package com.quavovik.eibs.coder.impl;

import com.quavovik.eibs.coder.AsymmetryCoder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA(Ron Rivest、Adi Shamir、Leonard Adleman)非对称加密算法<br>
 * 密钥算法<br>
 * 公钥加密的数据只能用私钥解密。1024bit密钥PKCS#1填充时每次最多加密117字节。<br>
 * 公钥/私钥通过{@link #getPublicKey(Map)}、{@link #getPrivateKey(Map)}从密钥Map中取得。
 * 
 */
public class RSACoder extends AsymmetryCoder {
	private static final String KEY_ALGORITHM = "RSA";

	private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

	private static final int KEY_SIZE = 1024;

	/**
	 * 由密钥种子生成密钥对，相同种子生成相同密钥对
	 * 
	 * @param strKey
	 *            密钥种子
	 * @return 密钥Map
	 * @throws NoSuchAlgorithmException
	 */
	public static Map<String, Object> generateKey(String strKey) throws NoSuchAlgorithmException {
		return generateKey(strKey, KEY_SIZE, KEY_ALGORITHM);
	}

	/**
	 * 公钥加密
	 * 
	 * @param data
	 *            明文
	 * @param key
	 *            公钥
	 * @return 密文
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] encryptByPublicKey(byte[] data, byte[] key) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		return encryptByPublicKey(data, key, KEY_ALGORITHM, CIPHER_ALGORITHM);
	}

	/**
	 * 私钥解密
	 * 
	 * @param data
	 *            密文
	 * @param key
	 *            私钥
	 * @return 明文
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] decryptByPrivateKey(byte[] data, byte[] key) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		return decryptByPrivateKey(data, key, KEY_ALGORITHM, CIPHER_ALGORITHM);
	}
}
