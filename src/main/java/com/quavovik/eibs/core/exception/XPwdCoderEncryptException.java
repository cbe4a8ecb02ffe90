/*
 * Coder exception with the fixed message "Encryption failed.", optionally wrapping the underlying
 * cause.
 */
package com.quavovik.eibs.core.exception;

/**
 * 加密异常
 */
public class XPwdCoderEncryptException extends XPwdCoderException {
	private static final long serialVersionUID = 1L;

	public XPwdCoderEncryptException() {
		super("Encryption failed.");
	}

	public XPwdCoderEncryptException(Throwable cause) {
		super("Encryption failed.", cause);
	}

}
