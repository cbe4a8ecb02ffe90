/*
 * Tests the coder package's ciphers, digests, MACs, signatures and Base64 helpers by round trips
 * and by comparison with JDK results. The symmetric ciphers share assertRoundTrip, which takes
 * each encrypt and decrypt pair through the Crypt interface as method references or lambdas. DATA
 * and CHANGED differ only in their last character, so the signature tests show that verification
 * rejects a one-character change. The RSA and ElGamal tests generate key pairs from fixed seeds,
 * while DSA generates its keys without one.
 */
package com.quavovik.eibs.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quavovik.eibs.coder.impl.AESCoder;
import com.quavovik.eibs.coder.impl.Base64Coder;
import com.quavovik.eibs.coder.impl.DESCoder;
import com.quavovik.eibs.coder.impl.DESedeCoder;
import com.quavovik.eibs.coder.impl.DSACoder;
import com.quavovik.eibs.coder.impl.ELGamalCoder;
import com.quavovik.eibs.coder.impl.IDEACoder;
import com.quavovik.eibs.coder.impl.MACCoder;
import com.quavovik.eibs.coder.impl.MDCoder;
import com.quavovik.eibs.coder.impl.PBECoder;
import com.quavovik.eibs.coder.impl.RSACoder;
import com.quavovik.eibs.coder.impl.UrlBase64Coder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * 加解密、摘要、签名与编码工具的测试
 */
public class CoderTest {

	/**
	 * Contains multi-byte UTF-8 characters, so byte and character lengths differ.
	 */
	private static final byte[] DATA = "EIBS 报文 test data 0123456789".getBytes(StandardCharsets.UTF_8);

	private static final byte[] CHANGED = "EIBS 报文 test data 0123456788".getBytes(StandardCharsets.UTF_8);

	/**
	 * Lets static encrypt(byte[], byte[]) and decrypt(byte[], byte[]) methods be passed directly
	 * as method references.
	 */
	private interface Crypt {
		byte[] apply(byte[] data, byte[] key) throws Exception;
	}

	/** 加密后可解密回原文；用错误密钥解密抛出BadPaddingException */
	private static void assertRoundTrip(String name, Crypt encrypt, Crypt decrypt, byte[] key, byte[] wrongKey)
			throws Exception {
		byte[] cipher = encrypt.apply(DATA, key);
		// Requires the ciphertext to differ from the plain text, which rules out an encrypt that
		// returns its input unchanged.
		assertFalse(name, java.util.Arrays.equals(DATA, cipher));
		assertArrayEquals(name, DATA, decrypt.apply(cipher, key));
		// Requires decryption with a key from another seed to fail with BadPaddingException rather
		// than return bytes.
		assertThrows(name, BadPaddingException.class, () -> decrypt.apply(cipher, wrongKey));
	}

	@Test
	public void symmetricRoundTripAndWrongKey() throws Exception {
		assertRoundTrip("DES", DESCoder::encrypt, DESCoder::decrypt, DESCoder.generateKey("key-1"),
				DESCoder.generateKey("key-2"));
		assertRoundTrip("DESede", DESedeCoder::encrypt, DESedeCoder::decrypt, DESedeCoder.generateKey("key-1"),
				DESedeCoder.generateKey("key-2"));
		assertRoundTrip("AES", AESCoder::encrypt, AESCoder::decrypt, AESCoder.generateKey("key-1"),
				AESCoder.generateKey("key-2"));
		assertRoundTrip("IDEA", IDEACoder::encrypt, IDEACoder::decrypt, IDEACoder.generateKey("key-1"),
				IDEACoder.generateKey("key-2"));
		// The same 8-byte salt is used in both directions, so only the password differs between
		// the right key and the wrong one.
		final byte[] salt = "12345678".getBytes();
		// PBECoder takes the password as a String, so the lambdas turn the byte[] key back into
		// text.
		assertRoundTrip("PBE", (d, k) -> PBECoder.encrypt(d, new String(k), salt),
				(d, k) -> PBECoder.decrypt(d, new String(k), salt), "password-1".getBytes(), "password-2".getBytes());
	}

	@Test
	public void digestAndMacMatchJdk() throws Exception {
		// A fixed expected value pins the exact lowercase hex output, independent of the JDK
		// comparison that follows.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MDCoder.encodeMD5Hex("abc".getBytes()));
		assertEquals(Hex.toHexString(MessageDigest.getInstance("MD5").digest(DATA)), MDCoder.encodeMD5Hex(DATA));

		// For each HMAC algorithm, the reference result comes from javax.crypto.Mac with the same
		// key, and both the raw and the hex outputs must match it.
		for (String algorithm : new String[] { MACCoder.HMACMD5, MACCoder.HMACSHA1, MACCoder.HMACSHA256 }) {
			byte[] key = MACCoder.generateKey("mac-key", algorithm);
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			byte[] expected = mac.doFinal(DATA);
			assertArrayEquals(algorithm, expected, MACCoder.encode(DATA, key, algorithm));
			assertEquals(algorithm, Hex.toHexString(expected), MACCoder.encodeHex(DATA, key, algorithm));
		}
	}

	@Test
	public void rsaEncryptWithPublicDecryptWithPrivate() throws Exception {
		Map<String, Object> keyMap = RSACoder.generateKey("rsa-seed");
		// Encrypts with the public key and must decrypt with the private key of the same pair.
		byte[] cipher = RSACoder.encryptByPublicKey(DATA, RSACoder.getPublicKey(keyMap));
		assertArrayEquals(DATA, RSACoder.decryptByPrivateKey(cipher, RSACoder.getPrivateKey(keyMap)));
	}

	@Test
	public void dsaAndRsaSignAndVerify() throws Exception {
		Map<String, Object> dsaKeys = DSACoder.initKey();
		byte[] sign = DSACoder.sign(DATA, DSACoder.getPrivateKey(dsaKeys));
		assertTrue(DSACoder.verify(DATA, DSACoder.getPublicKey(dsaKeys), sign));
		// The signature over DATA must not verify CHANGED.
		assertFalse(DSACoder.verify(CHANGED, DSACoder.getPublicKey(dsaKeys), sign));

		Map<String, Object> rsaKeys = RSACoder.generateKey("rsa-seed");
		// SignCoder takes the key algorithm and the signature algorithm separately: here an RSA
		// key with SHA256withRSA.
		sign = SignCoder.sign(DATA, RSACoder.getPrivateKey(rsaKeys), "RSA", "SHA256withRSA");
		assertTrue(SignCoder.verify(DATA, RSACoder.getPublicKey(rsaKeys), sign, "RSA", "SHA256withRSA"));
		assertFalse(SignCoder.verify(CHANGED, RSACoder.getPublicKey(rsaKeys), sign, "RSA", "SHA256withRSA"));
	}

	@Test
	public void elGamalRoundTrip() throws Exception {
		// A short plain text, encrypted in a single operation with the public key.
		byte[] data = "secret-pwd".getBytes();
		Map<String, Object> keyMap = ELGamalCoder.generateKey("elgamal-seed");
		byte[] cipher = ELGamalCoder.encryptByPublicKey(data, ELGamalCoder.getPublicKey(keyMap));
		assertArrayEquals(data, ELGamalCoder.decryptByPrivateKey(cipher, ELGamalCoder.getPrivateKey(keyMap)));
	}

	@Test
	public void base64AndUrlBase64RoundTrip() throws Exception {
		// 足够长以触发分块换行，且含会编码出'+'、'/'的字节
		String text = new String(DATA, StandardCharsets.UTF_8) + " ~~~???>>> " + new String(DATA, StandardCharsets.UTF_8);

		// The String encode and decode pair must restore the text exactly.
		assertEquals(text, Base64Coder.decode(Base64Coder.encode(text)));
		// encodeSafe must split its output into CRLF-separated lines, and decode must still accept
		// that output.
		String chunked = Base64Coder.encodeSafe(text);
		assertTrue(chunked.contains("\r\n"));
		assertEquals(text, Base64Coder.decode(chunked));
		// decodeBase64 returns raw bytes, which must equal the UTF-8 bytes of the text.
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Base64Coder.decodeBase64(Base64Coder.encode(text)));

		String url = UrlBase64Coder.encode(text);
		// The URL-safe form must contain neither '+' nor '/', and it must still decode back to the
		// text.
		assertFalse(url.contains("+") || url.contains("/"));
		assertEquals(text, UrlBase64Coder.decode(url));
	}
}
