/*
 * Registers the Bouncy Castle provider once, when the class loads, and gives subclasses a SHA1PRNG
 * random seeded from a string's bytes.
 */
package com.quavovik.eibs.coder;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 代码机基类
 */
public class Coder {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	protected static SecureRandom getSecureRandom(String strKey) throws NoSuchAlgorithmException {
		if (strKey == null) {
			// A null seed string yields no generator rather than an unseeded one; callers pass
			// that null on.
			return null;
		}

		SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
		secureRandom.setSeed(strKey.getBytes());

		return secureRandom;
	}
}
