/*
 * Five-severity logging contract in which each call takes the Context from which implementations
 * read the logger and level.
 */
package com.quavovik.eibs.common.log;

import com.quavovik.eibs.core.service.Context;

public interface ILog {
	/**
	 * 输出TRACE
	 */
	void trace(Context ctx, Object... message);

	/**
	 * 输出DEBUG
	 */
	void debug(Context ctx, Object... message);
	
	/**
	 * 输出INFO
	 */
	void info(Context ctx, Object... message);
	
	/**
	 * 输出WARN
	 */
	void warn(Context ctx, Object... message);
	
	/**
	 * 输出ERROR
	 */
	void error(Context ctx, Object... message);
}
