package com.quavovik.eibs.coder.impl;

import com.quavovik.eibs.coder.AsymmetryCoder;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DHParameterSpec;

/**
 * ElGamal非对称加密算法(基于离散对数问题)<br>
 * 密钥算法<br>
 * <li>java实现<br>
 * Java 6不支持ElGamal，由bouncy castle提供；bouncy castle支持160bit～16384bit长度密钥，此处使用256bit。<br>
 * 256bit密钥PKCS#1填充时每次最多加密21字节。<br>
 * 公钥/私钥通过{@link #getPublicKey(Map)}、{@link #getPrivateKey(Map)}从密钥Map中取得。
 * 
 */
public class ELGamalCoder extends AsymmetryCoder {
	private static final String KEY_ALGORITHM = "ElGamal";

	private static final String CIPHER_ALGORITHM = "ElGamal/ECB/PKCS1Padding";

	private static final int KEY_SIZE = 256;

	/**
	 * 由密钥种子生成密钥对(先生成ElGamal参数，再生成密钥对)，相同种子生成相同密钥对
	 * 
	 * @param strKey
	 *            密钥种子
	 * @return 密钥Map
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidParameterSpecException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static Map<String, Object> generateKey(String strKey) throws NoSuchAlgorithmException,
			InvalidParameterSpecException, InvalidAlgorithmParameterException {
		SecureRandom secureRandom = getSecureRandom(strKey);

		AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance(KEY_ALGORITHM);
		apg.init(KEY_SIZE, secureRandom);
		AlgorithmParameters params = apg.generateParameters();
		DHParameterSpec elParams = params.getParameterSpec(DHParameterSpec.class);

		KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		kpg.initialize(elParams, secureRandom);

		return toKeyMap(kpg.generateKeyPair());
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
