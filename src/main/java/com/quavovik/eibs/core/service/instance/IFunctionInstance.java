package com.quavovik.eibs.core.service.instance;

/**
 * Single-method contract for callables that take a positional argument array and return one
 * result.
 */
public interface IFunctionInstance {

	Object execute(Object[] params) throws Exception;

}
