/*
 * Turns a password string into an encoded string and back again. It uses one shared keyword as the
 * key seed and a salt for PBE. encrypt and decrypt match the algorithm name against the public
 * constants and hand the work to a private pair of methods for that algorithm. Each pair derives
 * its key from keyword again on every call, so the object holds no key between calls. For every
 * algorithm except BASE64, cipher output is written as URL-safe Base64, and decrypt Base64-decodes
 * it before deciphering. Any exception, including an unknown algorithm name, leaves encrypt or
 * decrypt wrapped in XPwdCoderEncryptException or XPwdCoderDecryptException.
 */
package com.quavovik.eibs.factory.parser.impl;

import com.quavovik.eibs.coder.impl.AESCoder;
import com.quavovik.eibs.coder.impl.Base64Coder;
import com.quavovik.eibs.coder.impl.DESCoder;
import com.quavovik.eibs.coder.impl.DESedeCoder;
import com.quavovik.eibs.coder.impl.ELGamalCoder;
import com.quavovik.eibs.coder.impl.IDEACoder;
import com.quavovik.eibs.coder.impl.PBECoder;
import com.quavovik.eibs.coder.impl.RSACoder;
import com.quavovik.eibs.core.exception.XPwdCoderDecryptException;
import com.quavovik.eibs.core.exception.XPwdCoderEncryptException;
import com.quavovik.eibs.core.exception.XPwdCoderKeywordNullException;
import com.quavovik.eibs.core.exception.XPwdCoderSaltLengthException;
import com.quavovik.eibs.core.exception.XPwdCoderSaltNullException;
import com.quavovik.eibs.core.exception.XPwdCoderUnsupportedAlgorithmException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

/**
 * 通用密码加解密
 */
public class XPwdCoder {
	/**
	 * 密钥种子
	 */
	private static final String COMPANY_HOME_PAGE = "www.vendor.example";

	/**
	 * 密钥种子
	 */
	private String keyword = COMPANY_HOME_PAGE;

	/**
	 * PBE盐
	 */
	private String salt = "CHANGEME";

	// 算法列表
	public static final String BASE64_ALGORITHM = "BASE64";
	/**
	 * Names are matched with equals, so case matters: "aes" matches no constant and is rejected as
	 * unsupported.
	 */
	public static final String AES_ALGORITHM = "AES";
	public static final String DES_ALGORITHM = "DES";
	public static final String DESEDE_ALGORITHM = "DESede";
	public static final String IDEA_ALGORITHM = "IDEA";
	public static final String PBE_ALGORITHM = "PBE";
	public static final String RSA_ALGORITHM = "RSA";

	/**
	 * 算法加密
	 * 
	 * @param input 待加密字符串
	 * @param algorithm 算法名称
	 * @return 加密后字符串
	 */
	public String encrypt(String input, String algorithm) {
		// The unsupported-algorithm exception thrown below is caught by this same try, so the
		// caller sees it wrapped in XPwdCoderEncryptException and not on its own.
		try {
			// Putting the constant first in each equals keeps a null algorithm from throwing here;
			// null matches no branch and ends as unsupported.
			if (BASE64_ALGORITHM.equals(algorithm)) {
				// Unlike the cipher branches, a null input is not replaced by an empty string on
				// this path; Base64Coder receives it as is.
				return encodeBase64(input);
			} else if (AES_ALGORITHM.equals(algorithm)) {
				return encryptAES(input);
			} else if (DES_ALGORITHM.equals(algorithm)) {
				return encryptDES(input);
			} else if (DESEDE_ALGORITHM.equals(algorithm)) {
				return encryptDESede(input);
			} else if (IDEA_ALGORITHM.equals(algorithm)) {
				return encryptIDEA(input);
			} else if (PBE_ALGORITHM.equals(algorithm)) {
				return encryptPBE(input);
			} else if (RSA_ALGORITHM.equals(algorithm)) {
				return encryptRSA(input);
			} else {
				throw new XPwdCoderUnsupportedAlgorithmException(algorithm);
			}
		} catch (Exception e) {
			throw new XPwdCoderEncryptException(e);
		}
	}

	/**
	 * 算法解密
	 * 
	 * @param input 待解密字符串
	 * @param algorithm 算法名称
	 * @return 解密后字符串
	 */
	@SuppressWarnings("deprecation")
	public String decrypt(String input, String algorithm) {
		// As in encrypt, an unknown name and every deciphering failure leave this method only as
		// XPwdCoderDecryptException.
		try {
			if (BASE64_ALGORITHM.equals(algorithm)) {
				return decodeBase64(input);
			} else {
				// Every name other than BASE64 is treated as Base64 text. The commons-codec
				// decoder accepts both the URL-safe alphabet that encrypt writes and the standard
				// one. This decoding runs before the name is checked.
				byte[] byteData = Base64.decodeBase64(input);
				if (AES_ALGORITHM.equals(algorithm)) {
					return decryptAES(byteData);
				} else if (DES_ALGORITHM.equals(algorithm)) {
					return decryptDES(byteData);
				} else if (DESEDE_ALGORITHM.equals(algorithm)) {
					return decryptDESede(byteData);
				} else if (IDEA_ALGORITHM.equals(algorithm)) {
					return decryptIDEA(byteData);
				} else if (PBE_ALGORITHM.equals(algorithm)) {
					return decryptPBE(byteData);
				} else if (RSA_ALGORITHM.equals(algorithm)) {
					return decryptRSA(byteData);
				} else {
					// Reached only after the input has already been Base64-decoded.
					throw new XPwdCoderUnsupportedAlgorithmException(algorithm);
				}
			}
		} catch (Exception e) {
			throw new XPwdCoderDecryptException(e);
		}
	}

	/**
	 * BASE64加密
	 * 
	 * @param input 待加密字符串
	 * @return 加密后BASE64字符串
	 */
	private String encodeBase64(String input) throws UnsupportedEncodingException {
		return Base64Coder.encode(input);
	}

	/**
	 * BASE64解密
	 * 
	 * @param input 待解密BASE64字符串
	 * @return 解密后字符串
	 */
	private String decodeBase64(String input) throws UnsupportedEncodingException {
		return Base64Coder.decode(input);
	}

	/**
	 * AES加密
	 * 
	 * @param input 待加密字符串
	 * @return 加密后字符串
	 */
	private String encryptAES(String input) throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		// A null password is enciphered as the empty string, so null and "" produce the same
		// cipher input.
		if (input == null) {
			input = "";
		}
		// getBytes() uses the platform default charset, and decryptAES rebuilds the String with
		// that same default. Non-ASCII text therefore round-trips only when both sides run under
		// the same default charset.
		byte[] inputBytes = input.getBytes();
		// The key is derived from the current keyword on each call. After setKeyword, text
		// encrypted under the earlier keyword needs that keyword again to be deciphered.
		byte[] keyBytes = AESCoder.generateKey(keyword);
		byte[] outputBytes = AESCoder.encrypt(inputBytes, keyBytes);
		// The output uses the URL-safe alphabet ('-' and '_' in place of '+' and '/') with no '='
		// padding. For example, 16 cipher bytes give 22 characters instead of 24.
		return Base64.encodeBase64URLSafeString(outputBytes);
	}

	/**
	 * AES解密
	 * 
	 * @param inputBytes 待解密数据
	 * @return 解密后字符串
	 */
	private String decryptAES(byte[] inputBytes) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] keyBytes = AESCoder.generateKey(keyword);
		byte[] outputBytes = AESCoder.decrypt(inputBytes, keyBytes);
		// The bytes are turned back into text with the same default charset that encryptAES used.
		String output = new String(outputBytes);
		return output;
	}

	/**
	 * DES加密
	 * 
	 * @param input 待加密字符串
	 * @return 加密后字符串
	 */
	public String encryptDES(String input) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// This helper is public, unlike the other cipher helpers. A direct caller gets the checked
		// JCE exceptions unwrapped, and a null input still becomes "" here.
		if (input == null) {
			input = "";
		}
		byte[] inputBytes = input.getBytes();
		byte[] keyBytes = DESCoder.generateKey(keyword);
		byte[] outputBytes = DESCoder.encrypt(inputBytes, keyBytes);
		// decrypt reverses this: it Base64-decodes first and then hands the bytes to decryptDES.
		return Base64.encodeBase64URLSafeString(outputBytes);
	}

	/**
	 * DES解密
	 * 
	 * @param inputBytes 待解密数据
	 * @return 解密后字符串
	 */
	private String decryptDES(byte[] inputBytes) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// The key comes from keyword exactly as in encryptDES, so both calls must see the same
		// keyword.
		byte[] keyBytes = DESCoder.generateKey(keyword);
		byte[] outputBytes = DESCoder.decrypt(inputBytes, keyBytes);
		String output = new String(outputBytes);
		return output;
	}

	/**
	 * DESede加密
	 * 
	 * @param input 待加密字符串
	 * @return 加密后字符串
	 */
	private String encryptDESede(String input) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		if (input == null) {
			input = "";
		}
		byte[] inputBytes = input.getBytes();
		// The steps match encryptAES, with the DESede coder deriving the key from keyword.
		byte[] keyBytes = DESedeCoder.generateKey(keyword);
		byte[] outputBytes = DESedeCoder.encrypt(inputBytes, keyBytes);
		return Base64.encodeBase64URLSafeString(outputBytes);
	}

	/**
	 * DESede解密
	 * 
	 * @param inputBytes 待解密数据
	 * @return 解密后字符串
	 */
	private String decryptDESede(byte[] inputBytes) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] keyBytes = DESedeCoder.generateKey(keyword);
		// Bad key or corrupted input surfaces as BadPaddingException or IllegalBlockSizeException,
		// which decrypt wraps.
		byte[] outputBytes = DESedeCoder.decrypt(inputBytes, keyBytes);
		String output = new String(outputBytes);
		return output;
	}

	/**
	 * 国际数据加密算法(IDEA)加密
	 * 
	 * @param input 待加密字符串
	 * @return 加密后字符串
	 */
	private String encryptIDEA(String input) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		if (input == null) {
			input = "";
		}
		byte[] inputBytes = input.getBytes();
		// The steps match encryptAES, with IDEACoder deriving the key from keyword.
		byte[] keyBytes = IDEACoder.generateKey(keyword);
		byte[] outputBytes = IDEACoder.encrypt(inputBytes, keyBytes);
		return Base64.encodeBase64URLSafeString(outputBytes);
	}

	/**
	 * 国际数据加密算法(IDEA)解密
	 * 
	 * @param inputBytes 待解密数据
	 * @return 解密后字符串
	 */
	private String decryptIDEA(byte[] inputBytes) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// This must use the same keyword as encryptIDEA did.
		byte[] keyBytes = IDEACoder.generateKey(keyword);
		byte[] outputBytes = IDEACoder.decrypt(inputBytes, keyBytes);
		String output = new String(outputBytes);
		return output;
	}

	/**
	 * ELGamal加密
	 * 
	 * @param input 待加密字符串
	 * @return 加密后字符串
	 */
	@Deprecated
	@SuppressWarnings("unused")
	private String encryptELGamal(String input) throws NoSuchAlgorithmException, InvalidParameterSpecException,
			InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		Map<String, Object> keyMap = ELGamalCoder.generateKey(keyword);
		if (input == null) {
			input = "";
		}
		byte[] inputBytes = input.getBytes();
		byte[] keyBytes = ELGamalCoder.getPublicKey(keyMap);
		byte[] outputBytes = ELGamalCoder.encryptByPublicKey(inputBytes, keyBytes);
		return Base64.encodeBase64URLSafeString(outputBytes);
	}

	/**
	 * ELGamal解密
	 * 
	 * @param inputBytes 待解密数据
	 * @return 解密后字符串
	 */
	@Deprecated
	@SuppressWarnings("unused")
	private String decryptELGamal(byte[] inputBytes) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			InvalidParameterSpecException, InvalidAlgorithmParameterException {
		Map<String, Object> keyMap = ELGamalCoder.generateKey(keyword);
		byte[] keyBytes = ELGamalCoder.getPrivateKey(keyMap);
		byte[] outputBytes = ELGamalCoder.decryptByPrivateKey(inputBytes, keyBytes);
		String output = new String(outputBytes);
		return output;
	}

	/**
	 * PBE加密
	 * 
	 * @param input 待加密字符串
	 * @return 加密后字符串
	 */
	private String encryptPBE(String input) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		if (input == null) {
			input = "";
		}
		byte[] inputBytes = input.getBytes();
		// keyword is passed as the password itself, and salt as its bytes in the default charset.
		// Changing either between encryption and decryption changes the result.
		byte[] outputBytes = PBECoder.encrypt(inputBytes, keyword, salt.getBytes());
		return Base64.encodeBase64URLSafeString(outputBytes);
	}

	/**
	 * PBE解密
	 * 
	 * @param inputBytes 待解密数据
	 * @return 解密后字符串
	 */
	private String decryptPBE(byte[] inputBytes) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		// This needs the same keyword and salt values that encryptPBE used.
		byte[] outputBytes = PBECoder.decrypt(inputBytes, keyword, salt.getBytes());
		String output = new String(outputBytes);
		return output;
	}

	/**
	 * RSA加密
	 * 
	 * @param input 待加密字符串
	 * @return 加密后字符串
	 */
	private String encryptRSA(String input) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// Builds a key pair from keyword and enciphers with its public half. decryptRSA builds the
		// pair again and uses the private half, so recovery depends on RSACoder.generateKey giving
		// the same pair for the same keyword.
		Map<String, Object> keyMap = RSACoder.generateKey(keyword);
		if (input == null) {
			input = "";
		}
		byte[] inputBytes = input.getBytes();
		byte[] keyBytes = RSACoder.getPublicKey(keyMap);
		byte[] outputBytes = RSACoder.encryptByPublicKey(inputBytes, keyBytes);
		return Base64.encodeBase64URLSafeString(outputBytes);
	}

	/**
	 * RSA解密
	 * 
	 * @param inputBytes 待解密数据
	 * @return 解密后字符串
	 */
	private String decryptRSA(byte[] inputBytes) throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// The pair is rebuilt here rather than stored, so decryption works only if it matches the
		// one encryptRSA used.
		Map<String, Object> keyMap = RSACoder.generateKey(keyword);
		byte[] keyBytes = RSACoder.getPrivateKey(keyMap);
		byte[] outputBytes = RSACoder.decryptByPrivateKey(inputBytes, keyBytes);
		String output = new String(outputBytes);
		return output;
	}

	/**
	 * keyword访问器
	 * 
	 * @return 密钥种子
	 */
	public String getKeyword() {
		return keyword;
	}

	/**
	 * 密钥种子设置器。
	 * 
	 * @param keyword 密钥种子
	 */
	public void setKeyword(String keyword) {
		// null is refused. Any other string replaces the seed for every later encrypt and decrypt
		// call.
		if (keyword == null) {
			throw new XPwdCoderKeywordNullException();
		}
		this.keyword = keyword;
	}

	/**
	 * salt访问器
	 * 
	 * @return PBE盐。
	 */
	public String getSalt() {
		return salt;
	}

	/**
	 * PBE盐设置器。
	 * 
	 * @param salt PBE盐。
	 */
	public void setSalt(String salt) {
		/* 判空 */
		if (salt == null) {
			// A null salt is refused before its length is checked, so getBytes is never called on
			// null.
			throw new XPwdCoderSaltNullException();
		}

		/* 判断Salt长度 */
		if (salt.getBytes().length != 8) {
			// Length is counted in bytes of the platform default charset, not in characters.
			// "abcdefgh" is 8 bytes and passes; "abcdefg" is 7 and throws. A string of 8 multibyte
			// characters is more than 8 bytes and also throws.
			throw new XPwdCoderSaltLengthException();
		}

		// The new salt takes effect on the next encryptPBE or decryptPBE call, since both read the
		// field each time.
		this.salt = salt;
	}

}
