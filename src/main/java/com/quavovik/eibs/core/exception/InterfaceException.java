/*
 * Unchecked exception carrying a string id, an optional message and an optional wrapped Exception.
 * All three are held in its own fields and are not passed to RuntimeException.
 */
package com.quavovik.eibs.core.exception;

/**
 *
 * 接口异常类，方便系统处理
 *
 */
public class InterfaceException extends RuntimeException {

	private String id;
	private String message = null;
	private Exception exception = null;
	private static final long serialVersionUID = 1L;

	public InterfaceException(String id) {
		this.id = id;
	}

	public InterfaceException(String id, String message) {
		this.id = id;
		this.message = message;
	}

	public InterfaceException(String id, Exception e) {
		this.id = id;
		this.exception = e;
	}

	public InterfaceException(String id, String message, Exception e) {
		this.id = id;
		this.message = message;
		this.exception = e;
	}

	/**
	 * 获取异常的ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Overrides Throwable's message with this field, so the value given here or through setMessage
	 * is what callers and loggers see; it is null when none was given.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Throwable getCause() {
		return this.exception;
	}

	/**
	 * 拿到嵌套的异常
	 */
	public Exception getException() {
		return this.exception;
	}

}
