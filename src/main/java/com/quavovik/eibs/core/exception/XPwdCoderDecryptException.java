/*
 * Coder exception with the fixed message "Decryption failed.", optionally wrapping the underlying
 * cause.
 */
package com.quavovik.eibs.core.exception;

/**
 * 解密异常
 */
public class XPwdCoderDecryptException extends XPwdCoderException {
	private static final long serialVersionUID = 1L;

	public XPwdCoderDecryptException() {
		super("Decryption failed.");
	}

	public XPwdCoderDecryptException(Throwable cause) {
		super("Decryption failed.", cause);
	}

}
