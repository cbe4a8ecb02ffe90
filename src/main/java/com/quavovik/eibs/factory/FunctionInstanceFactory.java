/*
 * Chooses the function instance kind from the definition's method string: "constructor", "method"
 * and "field" map to their reflective instance types, and any other value, null included, yields a
 * custom instance, which is the only kind that receives the context.
 */
package com.quavovik.eibs.factory;

import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.ConstructorFunctionInstance;
import com.quavovik.eibs.core.service.instance.CustomFunctionInstance;
import com.quavovik.eibs.core.service.instance.FieldFunctionInstance;
import com.quavovik.eibs.core.service.instance.IFunctionInstance;
import com.quavovik.eibs.core.service.instance.MethodFunctionInstance;

public class FunctionInstanceFactory {
	
	public static IFunctionInstance createInstance(IFunctionDef definition, Context context) {
		if ("constructor".equals(definition.getMethod())) {
			return new ConstructorFunctionInstance(definition);
		} else if ("method".equals(definition.getMethod())) {
			return new MethodFunctionInstance(definition);
		} else if ("field".equals(definition.getMethod())) {
			return new FieldFunctionInstance(definition);
		} else {
			return new CustomFunctionInstance(definition, context);
		}
	}
	

}
