/*
 * Declares a single execute step that acts on a shared Context.
 */
package com.quavovik.eibs.core.frame.instance;

import com.quavovik.eibs.core.service.Context;

public interface IInstance {

	/**
	 * 执行定义过程中发生的操作
	 */
	void execute(Context context);
}
