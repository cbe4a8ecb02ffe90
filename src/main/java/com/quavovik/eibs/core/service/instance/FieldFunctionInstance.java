/*
 * Reads a field by reflection using the ReflectDef's class and name: statically when the
 * definition is static, otherwise from the object in params[0].
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.model.impl.ReflectDef;

public class FieldFunctionInstance extends FunctionInstance {

	public FieldFunctionInstance(IFunctionDef def) {
		super(def);
	}

	@Override
	protected Object executeFunctionDef(Object[] params) {
		ReflectDef reflectDef = (ReflectDef)def;
		if (reflectDef.isStatic()) {
			return getReflectField(reflectDef.getClazz(), reflectDef.getName());
		}
		return getReflectField(reflectDef.getClazz(), reflectDef.getName(), params[0]);
	}

}
