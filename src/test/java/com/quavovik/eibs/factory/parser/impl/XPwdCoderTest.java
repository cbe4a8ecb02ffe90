/*
 * Round-trips a password through each algorithm constant of XPwdCoder, once with no keyword and
 * once with a keyword and salt set, then checks the errors for an unknown algorithm name and the
 * argument checks on keyword and salt. Each encrypt and each decrypt gets its own new coder, so
 * the round trip passes only if a second instance given the same inputs can decrypt what the first
 * produced.
 */
package com.quavovik.eibs.factory.parser.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quavovik.eibs.core.exception.XPwdCoderDecryptException;
import com.quavovik.eibs.core.exception.XPwdCoderEncryptException;
import com.quavovik.eibs.core.exception.XPwdCoderKeywordNullException;
import com.quavovik.eibs.core.exception.XPwdCoderSaltLengthException;
import com.quavovik.eibs.core.exception.XPwdCoderSaltNullException;
import com.quavovik.eibs.core.exception.XPwdCoderUnsupportedAlgorithmException;

import org.junit.Test;

/**
 * 通用密码加解密测试
 */
public class XPwdCoderTest {

	private static final String[] ALGORITHMS = { XPwdCoder.BASE64_ALGORITHM, XPwdCoder.AES_ALGORITHM,
			XPwdCoder.DES_ALGORITHM, XPwdCoder.DESEDE_ALGORITHM, XPwdCoder.IDEA_ALGORITHM, XPwdCoder.PBE_ALGORITHM,
			XPwdCoder.RSA_ALGORITHM };

	/**
	 * With a null keyword neither setter is called, so the salt argument is ignored and the coder
	 * keeps its defaults; with a keyword both are set, since the round-trip test varies only the
	 * keyword.
	 */
	private static XPwdCoder coder(String keyword, String salt) {
		XPwdCoder coder = new XPwdCoder();
		if (keyword != null) {
			coder.setKeyword(keyword);
			coder.setSalt(salt);
		}
		return coder;
	}

	/** 加密的密码由另一个实例(密钥由同一种子重新生成)解密回原文 */
	@Test
	public void encryptedPasswordDecryptsBack() {
		String password = "db-P@ssw0rd";
		for (String keyword : new String[] { null, "my-keyword" }) {
			for (String algorithm : ALGORITHMS) {
				String encrypted = coder(keyword, "abcdefgh").encrypt(password, algorithm);
				// The ciphertext must differ from the input, so an algorithm that returned its
				// argument unchanged would fail here.
				assertNotEquals(algorithm, password, encrypted);
				assertEquals(algorithm, password, coder(keyword, "abcdefgh").decrypt(encrypted, algorithm));
			}
		}
	}

	@Test
	public void unsupportedAlgorithm() {
		XPwdCoder coder = new XPwdCoder();
		// An unknown name does not surface directly: encrypt wraps it in its own exception with
		// the unsupported-algorithm exception as the cause, and decrypt does the same below.
		XPwdCoderEncryptException e = assertThrows(XPwdCoderEncryptException.class, () -> coder.encrypt("pwd", "ROT13"));
		assertTrue(e.getCause() instanceof XPwdCoderUnsupportedAlgorithmException);
		XPwdCoderDecryptException d = assertThrows(XPwdCoderDecryptException.class, () -> coder.decrypt("cHdk", "ROT13"));
		assertTrue(d.getCause() instanceof XPwdCoderUnsupportedAlgorithmException);
	}

	@Test
	public void keywordMustNotBeNull() {
		assertThrows(XPwdCoderKeywordNullException.class, () -> new XPwdCoder().setKeyword(null));
	}

	@Test
	public void saltMustBeEightBytes() {
		assertThrows(XPwdCoderSaltNullException.class, () -> new XPwdCoder().setSalt(null));
		// Length is checked exactly: seven and nine characters both fail, so only eight passes,
		// which is the length of the salt used in the round-trip test.
		assertThrows(XPwdCoderSaltLengthException.class, () -> new XPwdCoder().setSalt("1234567"));
		assertThrows(XPwdCoderSaltLengthException.class, () -> new XPwdCoder().setSalt("123456789"));
	}
}
