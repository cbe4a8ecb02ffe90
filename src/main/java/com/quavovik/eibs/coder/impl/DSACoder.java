package com.quavovik.eibs.coder.impl;

import com.quavovik.eibs.coder.AsymmetryCoder;
import com.quavovik.eibs.coder.SignCoder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

/**
 * DSA　(Digital Signature Algorithm ： 数字签名算法<br>
 * 密钥算法<br>
 * 
 */
public class DSACoder extends AsymmetryCoder {
	/**
	 * Used both for key-pair generation and for the key bytes handed to SignCoder.
	 */
	private static final String KEY_ALGORITHM = "DSA";

	/**
	 * Default size for initKey() and generateKey(String). Changing it changes every pair derived
	 * from an existing string.
	 */
	private static final int KEY_SIZE = 1024;

	/**
	 * 签名算法名称 <br>
	 * DSA算法规定：SIGNATURE_ALGORITHM只能使用SHA算法 <br>
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	/**
	 * 生成密钥
	 * 
	 * @param keySize
	 * 
	 * @return 密钥
	 * @throws NoSuchAlgorithmException
	 */
	public static Map<String, Object> initKey(int keySize) throws NoSuchAlgorithmException {
		// No seed string, so each call yields a new key pair.
		return generateKey(null, keySize);
	}

	/**
	 * 生成密钥
	 * 
	 * @return 密钥
	 * @throws NoSuchAlgorithmException
	 */
	public static Map<String, Object> initKey() throws NoSuchAlgorithmException {
		return initKey(KEY_SIZE);
	}

	/**
	 * 生成密钥
	 * 
	 * @param strKey
	 * 
	 * @return 密钥
	 * @throws NoSuchAlgorithmException
	 */
	public static Map<String, Object> generateKey(String strKey) throws NoSuchAlgorithmException {
		// The same string gives the same key pair only while KEY_SIZE and KEY_ALGORITHM stay
		// unchanged.
		return generateKey(strKey, KEY_SIZE);
	}

	/**
	 * 生成密钥
	 * 
	 * @param keySize
	 * 
	 * @return 密钥
	 * @throws NoSuchAlgorithmException
	 */
	public static Map<String, Object> generateKey(String strKey, int keySize) throws NoSuchAlgorithmException {
		return generateKey(strKey, keySize, KEY_ALGORITHM);
	}

	/**
	 * 用私钥对信息生成数字签名
	 * 
	 * @param data
	 *            加密数据
	 * @param privateKey
	 *            私钥
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static byte[] sign(byte[] data, byte[] privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException,
			InvalidKeyException, SignatureException {
		// sign and verify pass the same two names. Changing SIGNATURE_ALGORITHM means signatures
		// made earlier no longer verify.
		return SignCoder.sign(data, privateKey, KEY_ALGORITHM, SIGNATURE_ALGORITHM);
	}

	/**
	 * 校验数字签名
	 * 
	 * @param data
	 *            加密数据
	 * @param publicKey
	 *            公钥
	 * @param sign
	 *            数字签名
	 * 
	 * @return 校验成功返回true 失败返回false
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws SignatureException
	 * @throws InvalidKeyException
	 * 
	 */
	public static boolean verify(byte[] data, byte[] publicKey, byte[] sign) throws NoSuchAlgorithmException,
			InvalidKeySpecException, InvalidKeyException, SignatureException {
		// publicKey must come from the same pair as the private key that produced sign.
		return SignCoder.verify(data, publicKey, sign, KEY_ALGORITHM, SIGNATURE_ALGORITHM);
	}

}
