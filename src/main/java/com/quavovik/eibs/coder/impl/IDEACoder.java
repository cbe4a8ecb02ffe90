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
 * IDEA (standing for International Data Encryption Algorithm)国际数据加密算法 IDEA算法是一种对称加密的迭代分组密码（block
 * cipher），其明文与密文分组长度均为64比特。密钥长度为128比特，共需8轮迭代，在IDEA中安全性和执行效率是通过密钥加、乘群运算和异或运算交织法来实现的。
 * <br>
 * 密钥算法<br>
 * <li>java实现<br>
 * IDEA是一种对称加密算法，所谓对称加密算法是指：加密和解密使用相同密钥的算法<br>
 * bouncy
 * castle仅支持128bits长度密钥<br>由于国内对IDEA算法使用时间不长，在安全方面还是存在争议的，并且支持此算法的机构也不是太多，所有，在使用此算法时，还是要多斟酌。
 * 
 * 
 */
public class IDEACoder extends SymmetryCoder {

	/**
	 * ALGORITHM 算法名称 <br>
	 * 可替换为以下任意一种算法，同时key值的size相应改变。
	 * 
	 * <pre>
	 * DES                  					KeyGenerator 8 byte key
	 * DESede                  					KeyGenerator 24 byte key
	 * HmacMD5              					KeyGenerator (optional) 
	 * HmacSHA1             					KeyGenerator (optional) 
	 * HmacSHA256           					KeyGenerator (optional) 
	 * IDEA                 					KeyGenerator 16 byte key
	 * Blowfish              					KeyGenerator 4-448, in 1-byte increments, defaults to 16 bytes.   Blowfish algorithm requires a minimum key of 32 bits and a maximum of 448 bits, but 128 bits is an adequate size.
	 * DESedeWrap              				KeyGenerator 24 byte key
	 * PBEWithMD5AndDES              	PBEKeySpec variable length key
	 * PBEWithMD5AndTripleDES        	PBEKeySpec variable length key
	 * PBEWithSHA1AndDESede          	PBEKeySpec variable length key
	 * PBEWithSHA1AndRC2_40          	PBEKeySpec variable length key
	 * PBKDF2WithHmacSHA1                       
	 * DSA                  					KeyPairGenerator is only used to generate DSA Keys, KeyGenerator cannot be used.
	 * Diffie-Hellman              		KeyPairGenerator (optional)
	 * </pre>
	 */
	private static final String KEY_ALGORITHM = "IDEA";

	/**
	 * IDEA keys are fixed at 128 bits, which is 16 bytes. IDEA is not in the JDK's own providers,
	 * so every IDEA lookup here relies on the provider registered in Coder.
	 */
	public static final int KEY_SIZE_128 = 128;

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
		// key must be the 16 bytes used by encrypt. The bare name "IDEA" leaves mode and padding
		// to Bouncy Castle's default.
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
		// Fails with NoSuchAlgorithmException if Bouncy Castle is missing from the classpath.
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
		// IDEA accepts no other size, so initKey(int) is useful only with 128.
		return initKey(KEY_SIZE_128);
	}

	public static byte[] generateKey(String strKey, int keySize) throws NoSuchAlgorithmException {
		// The same string gives the same 16 key bytes, so two parties can derive the key from a
		// shared string.
		return generateKey(strKey, keySize, KEY_ALGORITHM);
	}

	public static byte[] generateKey(String strKey) throws NoSuchAlgorithmException {
		// 128 is the only size used, so the string alone decides the key.
		return generateKey(strKey, KEY_SIZE_128);
	}
}
