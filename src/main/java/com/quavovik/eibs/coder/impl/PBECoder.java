package com.quavovik.eibs.coder.impl;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * PBE(Password-based encryption)基于口令加密<br>
 * 
 * PBE算法<br>
 * <li>java实现<br>
 * bouncy
 * castle支持的常用PBE算法有：PBEWithMD5andDES,PBEWithMD5andRC2,PBEWithSHA1andDESede,PBEWithSHA1andRC2_128
 * <br>
 */
public class PBECoder {

	/**
	 * ALGORITHM 算法名称 可替换为以下任意一种算法，同时key值的size相应改变。
	 * 
	 * <pre>
	 * PBEWithMD5AndDES              	PBEKeySpec variable length key
	 * PBEWithMD5AndTripleDES        	PBEKeySpec variable length key
	 * PBEWithSHA1AndDESede          	PBEKeySpec variable length key
	 * PBEWithSHA1AndRC2_40          	PBEKeySpec variable length key
	 * PBKDF2WithHmacSHA1                       
	 * </pre>
	 */
	public static final String PBEWITHMD5ANDDES = "PBEWithMD5andDES";
	/**
	 * JCA algorithm names are matched without regard to case, so "andTripleDES" finds
	 * "AndTripleDES".
	 */
	public static final String PBEWITHMD5ANDTRIPLEDES = "PBEWithMD5andTripleDES";
	public static final String PBEWITHSHA1ANDDESEDE = "PBEWithSHA1andDESede";
	public static final String PBEWITHSHA1ANDRC2_40 = "PBEWithSHA1andRC2_40";
	public static final String PBKDF2WITHHMACSHA1 = "PBKDF2WithHmacSHA1";
	/**
	 * Used when the caller gives no count. encrypt and decrypt must use the same count and salt,
	 * otherwise the derived key differs and decryption fails.
	 */
	public static final int ITERATION_COUNT = 100;

	/**
	 * 盐，用于混淆<br>
	 * 初始化盐
	 * 
	 * @return
	 */
	public static byte[] initSalt() {
		// Each call returns 8 new random bytes. The salt is not kept here, so the caller must
		// store it next to the ciphertext for decrypt.
		SecureRandom random = new SecureRandom();
		return random.generateSeed(8);
	}

	/**
	 * The key holds only the password. Salt and iteration count go in later at Cipher.init, so one
	 * password serves any salt. A null password throws NullPointerException at toCharArray.
	 */
	private static Key toKey(String password, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException {

		// 生成密钥
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());

		// This class does not extend Coder, so Bouncy Castle is registered only if a Coder class
		// was loaded first. Names must resolve in whatever providers are present at that time.
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);

		// The returned key carries the PBE algorithm name, which encrypt and decrypt read back to
		// pick the Cipher.
		return keyFactory.generateSecret(keySpec);
	}

	/**
	 * 解密
	 * 
	 * @param data
	 *            密文
	 * @param password
	 *            口令
	 * @param salt
	 *            盐值
	 * @return 明文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static byte[] decrypt(byte[] data, String password, byte[] salt) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException {
		// Defaults to PBEWithMD5andDES and ITERATION_COUNT, the same pair used by the
		// three-argument encrypt.
		return decrypt(data, password, salt, PBEWITHMD5ANDDES);
	}

	/**
	 * 解密
	 * 
	 * @param data
	 *            密文
	 * @param password
	 *            口令
	 * @param salt
	 *            盐值
	 * @param algorithm
	 *            PBE算法
	 * @return 明文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static byte[] decrypt(byte[] data, String password, byte[] salt, String algorithm)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// algorithm must match the one used to encrypt, or the derived key differs.
		return decrypt(data, password, salt, algorithm, ITERATION_COUNT);
	}

	/**
	 * 解密
	 * 
	 * @param data
	 *            密文
	 * @param password
	 *            口令
	 * @param salt
	 *            盐值
	 * @param iteration
	 *            迭代次数
	 * @return 明文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static byte[] decrypt(byte[] data, String password, byte[] salt, int iteration) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException {

		// The int overload keeps the default algorithm. Overload choice between this and the
		// String form is made by the argument type alone.
		return decrypt(data, password, salt, PBEWITHMD5ANDDES, iteration);
	}

	/**
	 * 解密
	 * 
	 * @param data
	 *            密文
	 * @param password
	 *            口令
	 * @param salt
	 *            盐值
	 * @param algorithm
	 *            PBE算法
	 * @param iteration
	 *            迭代次数
	 * @return 明文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static byte[] decrypt(byte[] data, String password, byte[] salt, String algorithm, int iteration)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// The password is turned into a key first. The salt and count are not involved until the
		// cipher is set up.
		Key k = toKey(password, algorithm);

		// 盐值与迭代次数
		PBEParameterSpec parameterSpec = new PBEParameterSpec(salt, iteration);

		// k.getAlgorithm() yields the PBE name, so the Cipher runs the same scheme that built the
		// key.
		Cipher cipher = Cipher.getInstance(k.getAlgorithm());
		// Decryption needs exactly the salt and count used at encryption. The password alone
		// cannot rebuild the key.
		cipher.init(Cipher.DECRYPT_MODE, k, parameterSpec);

		// A wrong password, salt or count usually shows up as BadPaddingException. Now and then a
		// wrong key yields garbage that still passes the padding check.
		return cipher.doFinal(data);
	}

	/**
	 * 加密
	 * 
	 * @param data
	 *            明文
	 * @param password
	 *            口令
	 * @param salt
	 *            盐值
	 * @return 密文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static byte[] encrypt(byte[] data, String password, byte[] salt) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException {

		// Defaults to PBEWithMD5andDES and ITERATION_COUNT, matching the three-argument decrypt.
		return encrypt(data, password, salt, PBEWITHMD5ANDDES);
	}

	/**
	 * 加密
	 * 
	 * @param data
	 *            明文
	 * @param password
	 *            口令
	 * @param salt
	 *            盐值
	 * @param algorithm
	 *            PBE算法
	 * @return 密文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static byte[] encrypt(byte[] data, String password, byte[] salt, String algorithm) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException {

		// Data encrypted here decrypts only with the same algorithm passed to decrypt.
		return encrypt(data, password, salt, algorithm, ITERATION_COUNT);
	}

	/**
	 * 加密
	 * 
	 * @param data
	 *            明文
	 * @param password
	 *            口令
	 * @param salt
	 *            盐值
	 * @param iteration
	 *            迭代次数
	 * @return 密文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static byte[] encrypt(byte[] data, String password, byte[] salt, int iteration) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException {

		// Keeps the default algorithm, so decrypt(data, password, salt, iteration) reverses it.
		return encrypt(data, password, salt, PBEWITHMD5ANDDES, iteration);
	}

	/**
	 * 加密
	 * 
	 * @param data
	 *            明文
	 * @param password
	 *            口令
	 * @param salt
	 *            盐值
	 * @param algorithm
	 *            PBE算法
	 * @param iteration
	 *            迭代次数
	 * @return 密文
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static byte[] encrypt(byte[] data, String password, byte[] salt, String algorithm, int iteration)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// A new salt is not generated here; the caller's salt is used as given, typically from
		// initSalt.
		Key k = toKey(password, algorithm);

		// 盐值与迭代次数
		PBEParameterSpec parameterSpec = new PBEParameterSpec(salt, iteration);

		Cipher cipher = Cipher.getInstance(k.getAlgorithm());
		// The salt and count are bound into the cipher, so the same password with another salt
		// gives unrelated ciphertext.
		cipher.init(Cipher.ENCRYPT_MODE, k, parameterSpec);

		// With the default DES-based scheme, output is padded to whole 8-byte blocks: 10 input
		// bytes give 16, and 16 give 24 because a full padding block is added.
		return cipher.doFinal(data);
	}
}
