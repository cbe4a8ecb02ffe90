package com.quavovik.eibs.coder;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 非对称加密算法基类 非对称加密算法特点： 需要两个密钥：公开密钥（publickey）和私有密钥（privatekey）。公开密钥与私有密钥是一对，
 * 用公开密钥加密的数据只有对应的私有密钥才能解密；私有密钥签名的数据只有对应的公开密钥才能验证。<br>
 * 密钥以Map形式返回，公钥、私钥由{@link #getPublicKey(Map)}、{@link #getPrivateKey(Map)}取得。
 */
public class AsymmetryCoder extends Coder {

	/**
	 * 公钥
	 */
	private static final String PUBLIC_KEY = "PublicKey";

	/**
	 * 私钥
	 */
	private static final String PRIVATE_KEY = "PrivateKey";

	/**
	 * 取得私钥
	 * 
	 * @param keyMap
	 *            密钥Map
	 * @return 私钥(PKCS#8编码)
	 */
	public static byte[] getPrivateKey(Map<String, Object> keyMap) {
		PrivateKey key = (PrivateKey) keyMap.get(PRIVATE_KEY);
		return key.getEncoded();
	}

	/**
	 * 取得公钥
	 * 
	 * @param keyMap
	 *            密钥Map
	 * @return 公钥(X.509编码)
	 */
	public static byte[] getPublicKey(Map<String, Object> keyMap) {
		PublicKey key = (PublicKey) keyMap.get(PUBLIC_KEY);
		return key.getEncoded();
	}

	/**
	 * 生成密钥对
	 * 
	 * @param strKey
	 *            密钥种子，相同种子生成相同密钥对；为null时随机生成
	 * @param keySize
	 *            密钥长度
	 * @param algorithm
	 *            密钥算法
	 * @return 密钥Map
	 * @throws NoSuchAlgorithmException
	 */
	protected static Map<String, Object> generateKey(String strKey, int keySize, String algorithm)
			throws NoSuchAlgorithmException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
		SecureRandom secureRandom = getSecureRandom(strKey);
		if (secureRandom == null) {
			kpg.initialize(keySize);
		} else {
			kpg.initialize(keySize, secureRandom);
		}

		return toKeyMap(kpg.generateKeyPair());
	}

	/**
	 * 将密钥对放入密钥Map
	 * 
	 * @param keyPair
	 *            密钥对
	 * @return 密钥Map
	 */
	protected static Map<String, Object> toKeyMap(KeyPair keyPair) {
		Map<String, Object> keyMap = new HashMap<String, Object>(2);
		keyMap.put(PUBLIC_KEY, keyPair.getPublic());
		keyMap.put(PRIVATE_KEY, keyPair.getPrivate());

		return keyMap;
	}

	/**
	 * 还原公钥
	 * 
	 * @param key
	 *            公钥(X.509编码)
	 * @param algorithm
	 *            密钥算法
	 * @return 公钥
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	protected static PublicKey toPublicKey(byte[] key, String algorithm) throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		return keyFactory.generatePublic(new X509EncodedKeySpec(key));
	}

	/**
	 * 还原私钥
	 * 
	 * @param key
	 *            私钥(PKCS#8编码)
	 * @param algorithm
	 *            密钥算法
	 * @return 私钥
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	protected static PrivateKey toPrivateKey(byte[] key, String algorithm) throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(key));
	}

	/**
	 * 公钥加密
	 * 
	 * @param data
	 *            明文
	 * @param key
	 *            公钥
	 * @param keyAlgorithm
	 *            密钥算法
	 * @param cipherAlgorithm
	 *            加密算法(算法/工作模式/填充方式)
	 * @return 密文
	 */
	protected static byte[] encryptByPublicKey(byte[] data, byte[] key, String keyAlgorithm, String cipherAlgorithm)
			throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		PublicKey publicKey = toPublicKey(key, keyAlgorithm);

		Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);

		return cipher.doFinal(data);
	}

	/**
	 * 私钥解密
	 * 
	 * @param data
	 *            密文
	 * @param key
	 *            私钥
	 * @param keyAlgorithm
	 *            密钥算法
	 * @param cipherAlgorithm
	 *            加密算法(算法/工作模式/填充方式)
	 * @return 明文
	 */
	protected static byte[] decryptByPrivateKey(byte[] data, byte[] key, String keyAlgorithm, String cipherAlgorithm)
			throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		PrivateKey privateKey = toPrivateKey(key, keyAlgorithm);

		Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);

		return cipher.doFinal(data);
	}
}
