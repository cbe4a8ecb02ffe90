package com.quavovik.eibs.coder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

/**
 * 数字签名<br>
 * 用私钥对信息生成数字签名，用公钥校验数字签名。密钥为{@link AsymmetryCoder}生成的编码形式(私钥PKCS#8，公钥X.509)。
 */
public class SignCoder extends Coder {

	/**
	 * 用私钥对信息生成数字签名
	 * 
	 * @param data
	 *            待签名数据
	 * @param privateKey
	 *            私钥
	 * @param keyAlgorithm
	 *            密钥算法，如DSA、RSA
	 * @param signAlgorithm
	 *            签名算法，如SHA1withDSA、SHA256withRSA
	 * @return 数字签名
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static byte[] sign(byte[] data, byte[] privateKey, String keyAlgorithm, String signAlgorithm)
			throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {
		Signature signature = Signature.getInstance(signAlgorithm);
		signature.initSign(AsymmetryCoder.toPrivateKey(privateKey, keyAlgorithm));
		signature.update(data);

		return signature.sign();
	}

	/**
	 * 校验数字签名
	 * 
	 * @param data
	 *            被签名数据
	 * @param publicKey
	 *            公钥
	 * @param sign
	 *            数字签名
	 * @param keyAlgorithm
	 *            密钥算法，如DSA、RSA
	 * @param signAlgorithm
	 *            签名算法，如SHA1withDSA、SHA256withRSA
	 * @return 校验成功返回true 失败返回false
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static boolean verify(byte[] data, byte[] publicKey, byte[] sign, String keyAlgorithm, String signAlgorithm)
			throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {
		Signature signature = Signature.getInstance(signAlgorithm);
		signature.initVerify(AsymmetryCoder.toPublicKey(publicKey, keyAlgorithm));
		signature.update(data);

		return signature.verify(sign);
	}
}
