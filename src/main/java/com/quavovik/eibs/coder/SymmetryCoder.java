/*
 * Encrypts and decrypts whole byte arrays in one doFinal call, wrapping raw key bytes as a
 * SecretKeySpec under an algorithm name that subclasses supply; keys come from a KeyGenerator fed
 * the inherited string-seeded random.
 */
package com.quavovik.eibs.coder;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加密算法基类 对称加密算法特点： 在对称加解密算法中，加密过程和解密过程所使用的密钥可以互换，在实际应用中为了安全，一般都将其区分开，例如在SSL
 * Channels中，在两端进行加解密过程的密钥都不一样。在使用对称加密算法中，双方都必须保证密钥的保密性。由于对称加密算法的保密性
 * 密钥必须秘密进行传送，并且密钥必须保存在一个可靠的地方，也就是说要保证Sender和 Receiver的可靠性。
 * 
 */
public class SymmetryCoder extends Coder {

	protected static Key toKey(byte[] key, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException {
		// Wraps the bytes as given without checking their length, so a key of the wrong size
		// surfaces later as InvalidKeyException from Cipher.init.
		SecretKey secretKey = new SecretKeySpec(key, algorithm);

		return secretKey;
	}

	protected static byte[] decrypt(byte[] data, byte[] key, String algorithm) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		Key k = toKey(key, algorithm);

		// Only the bare algorithm name is passed, so mode and padding are the provider's defaults;
		// encrypt reaches the same name through the key.
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, k);

		return cipher.doFinal(data);
	}

	protected static byte[] encrypt(byte[] data, byte[] key, String algorithm) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		Key k = toKey(key, algorithm);

		Cipher cipher = Cipher.getInstance(k.getAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, k);

		return cipher.doFinal(data);
	}

	protected static byte[] generateKey(String strKey, int keySize, String algorithm) throws NoSuchAlgorithmException {
		KeyGenerator kg = KeyGenerator.getInstance(algorithm);
		// The key size must be one this algorithm's generator accepts, or init throws
		// InvalidParameterException.
		kg.init(keySize, getSecureRandom(strKey));

		SecretKey secretKey = kg.generateKey();
		return secretKey.getEncoded();
	}
}
