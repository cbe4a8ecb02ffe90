/*
 * Coder exception whose fixed message states that the salt must be 8 bytes.
 */
package com.quavovik.eibs.core.exception;

/**
 * 盐的长度异常
 */
public class XPwdCoderSaltLengthException extends XPwdCoderException {
	private static final long serialVersionUID = 1L;

	public XPwdCoderSaltLengthException() {
		super("Salt must be 8-byte.");
	}
}
