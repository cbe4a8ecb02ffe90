/*
 * Coder exception for an unsupported algorithm; the string constructor prefixes the given text
 * with "Unsupported algorithm : ".
 */
package com.quavovik.eibs.core.exception;

/**
 * 不支持的算法
 */
public class XPwdCoderUnsupportedAlgorithmException extends
		XPwdCoderException {
	private static final long serialVersionUID = 1L;

	public XPwdCoderUnsupportedAlgorithmException() {
	}

	public XPwdCoderUnsupportedAlgorithmException(String msg) {
		super("Unsupported algorithm : " + msg);
	}
}
