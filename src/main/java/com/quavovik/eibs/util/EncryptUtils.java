/*
 * Symmetric encryption helpers in two groups. The methods that take a key build a javax.crypto
 * Cipher for AES or DES with PKCS5 padding. They use CBC with the UTF-8 bytes of iv as the
 * initialization vector when iv is non-empty, and ECB otherwise; plaintext is UTF-8 and ciphertext
 * is carried as Base64. The AES methods without a key hand the work to a Keyczar Crypter loaded
 * from the key set directory under the class path root. A new Cipher or Crypter is created on
 * every call, so no cipher state is shared between calls.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.el.CommonFunctionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * AES/DES 加解密。<br>
 * 带密钥参数的方法：CBC模式、PKCS5填充，iv 取字符串的UTF-8字节（AES 16字节，DES 8字节），iv为空时用ECB模式；
 * 密文为Base64，明文按UTF-8。<br>
 * 不带密钥参数的 AES 方法使用 Keyczar 密钥集，密钥集目录为类路径根目录下的 cfg/keyczar
 * （用 KeyczarTool create --purpose=crypt 与 addkey --status=primary 生成）。
 */
public class EncryptUtils {

	/** Keyczar 密钥集目录（相对类路径根目录） */
	private static final String KEYCZAR_LOCATION = "cfg/keyczar";

	/**
	 * AES解密
	 * 
	 * @param keyValue 密钥（16/24/32字节）
	 * @param cipherText Base64密文
	 * @param iv 初始向量（16字节），为空时用ECB模式
	 */
	@Deprecated
	public static final String decodeAES(byte[] keyValue, String cipherText, String iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		// Shares the decode path with decodeDES; only the algorithm name differs.
		return decode("AES", keyValue, cipherText, iv);
	}

	/**
	 * AES解密（Keyczar 密钥集）
	 */
	@Deprecated
	public static final String decodeAES(String encoded) throws KeyczarException {
		// The key set is read from disk again on every call, through getCrypter.
		return getCrypter().decrypt(encoded);
	}

	/**
	 * AES加密（Keyczar 密钥集）
	 * 
	 * @return Keyczar 格式的 web-safe Base64 密文
	 */
	@Deprecated
	public static final String encodeAES(String plaintext) throws KeyczarException {
		// Goes through the same key set as decodeAES(String), so its output can be decrypted
		// there.
		return getCrypter().encrypt(plaintext);
	}

	/**
	 * DES解密
	 * 
	 * @param keyValue 密钥（8字节）
	 * @param cipherText Base64密文
	 * @param iv 初始向量（8字节），为空时用ECB模式
	 */
	@Deprecated
	public static final String decodeDES(byte[] keyValue, String cipherText, String iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		return decode("DES", keyValue, cipherText, iv);
	}

	/**
	 * DES加密
	 * 
	 * @param keyValue 密钥（8字节）
	 * @param plainText 明文
	 * @param iv 初始向量（8字节），为空时用ECB模式
	 * @return Base64密文
	 */
	@Deprecated
	public static final String encodeDES(byte[] keyValue, String plainText, String iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, "DES", keyValue, iv);
		// PKCS5 pads the UTF-8 bytes to a multiple of 8; for example, a 5-byte text becomes one
		// 8-byte block, which is 12 Base64 characters.
		return Base64.encodeBase64String(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	private static String decode(String algorithm, byte[] keyValue, String cipherText, String iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		Cipher cipher = initCipher(Cipher.DECRYPT_MODE, algorithm, keyValue, iv);
		// The Base64 text is decoded to bytes and then decrypted. A wrong key usually shows up
		// here as BadPaddingException.
		byte[] plain = cipher.doFinal(Base64.decodeBase64(cipherText));
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher initCipher(int mode, String algorithm, byte[] keyValue, String iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// The key length is not checked here; a length the algorithm rejects is reported by
		// cipher.init as InvalidKeyException.
		SecretKeySpec key = new SecretKeySpec(keyValue, algorithm);
		// A null or empty iv selects ECB, which takes no initialization vector.
		if (StringUtil.isEmpty(iv)) {
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher;
		}
		Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
		try {
			// The iv's UTF-8 bytes must match the block size exactly, 16 for AES and 8 for DES;
			// for example, "abcdefgh" works for DES. A non-ASCII character takes more than one
			// byte.
			cipher.init(mode, key, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
		} catch (InvalidAlgorithmParameterException e) {
			// Wrapping the error as InvalidKeyException keeps the declared exceptions unchanged,
			// and the original cause stays attached.
			throw new InvalidKeyException("illegal iv for " + algorithm + ": " + e.getMessage(), e);
		}
		return cipher;
	}

	private static Crypter getCrypter() throws KeyczarException {
		// The key set directory is resolved from its class-path URL to a file path, which the
		// Crypter reads on each call.
		return new Crypter(FileUtils.toFile(CommonFunctionUtils.getCommonURL(KEYCZAR_LOCATION)).getPath());
	}
}
