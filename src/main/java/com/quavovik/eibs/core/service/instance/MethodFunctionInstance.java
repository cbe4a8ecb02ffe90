/*
 * Invokes a method by reflection, named by the ReflectDef: static methods receive all parameters,
 * while instance methods take their target and arguments from the parameter array.
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.model.impl.ReflectDef;

public class MethodFunctionInstance extends FunctionInstance {

	public MethodFunctionInstance(IFunctionDef def) {
		super(def);
	}

	@Override
	protected Object executeFunctionDef(Object[] params) {
		ReflectDef reflectDef = (ReflectDef)def;
		if (reflectDef.isStatic()) {
			return invokeStaticMethod(reflectDef.getClazz(), reflectDef.getName(), params);
		}
		// first parameter is the target object, the rest are the method arguments
		Object[] objs = new Object[params.length - 1];
		// With params {obj, a, b}, objs becomes {a, b} and obj is the receiver.
		System.arraycopy(params, 1, objs, 0, params.length - 1);
		return invokeMethod(params[0], reflectDef.getName(), objs);
	}

}
