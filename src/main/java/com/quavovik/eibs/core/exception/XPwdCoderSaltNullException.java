/*
 * Coder exception whose fixed message states that a PBE salt cannot be empty.
 */
package com.quavovik.eibs.core.exception;

/**
 * 盐的异常
 */
public class XPwdCoderSaltNullException extends XPwdCoderException {
	private static final long serialVersionUID = 1L;

	public XPwdCoderSaltNullException() {
		super("Salt can't be empty for PBE algorithm.");
	}

}
