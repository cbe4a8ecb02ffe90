/*
 * Builds a new object by reflection, passing the ReflectDef's class and the call parameters to the
 * inherited constructor helper.
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.model.impl.ReflectDef;

public class ConstructorFunctionInstance extends FunctionInstance {

	public ConstructorFunctionInstance(IFunctionDef def) {
		super(def);
	}

	@Override
	protected Object executeFunctionDef(Object[] params) {
		return getConstructInstance(((ReflectDef)def).getClazz(), params);
	}

}
