/*
 * Unchecked base type for the coder exceptions; its constructors pass message and cause straight
 * to RuntimeException, and the subclasses fix the message.
 */
package com.quavovik.eibs.core.exception;

/**
 * 加解密过程异常
 */
public class XPwdCoderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XPwdCoderException() {
	}

	public XPwdCoderException(String message, Throwable cause) {
		super(message, cause);
	}

	public XPwdCoderException(String message) {
		super(message);
	}

	public XPwdCoderException(Throwable cause) {
		super(cause);
	}
}
