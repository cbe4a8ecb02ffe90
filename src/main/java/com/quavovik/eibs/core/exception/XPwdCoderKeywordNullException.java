/*
 * Coder exception whose fixed message reports that no keyword was supplied for PBE key generation.
 */
package com.quavovik.eibs.core.exception;

/**
 * 当PBE方式加解密时，没有为加解密提供关键字
 */
public class XPwdCoderKeywordNullException extends XPwdCoderException {
	private static final long serialVersionUID = 1L;

	public XPwdCoderKeywordNullException() {
		super("Keyword is empty, the decryption key is automatically generated could lead to failure.");
	}

}
