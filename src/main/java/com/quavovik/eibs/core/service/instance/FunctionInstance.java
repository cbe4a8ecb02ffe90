/*
 * Shared base for reflective and custom functions: execute delegates to the subclass's
 * executeFunctionDef, and when the definition carries an error text it turns any exception into an
 * InterfaceException with that text.
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.service.instance.impl.AbsFilter;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.util.StringUtil;

public abstract class FunctionInstance extends AbsFilter implements IFunctionInstance {

	protected IFunctionDef def;

	public FunctionInstance(IFunctionDef def) {
		this.def = def;
	}
	
	public FunctionInstance(IFunctionDef def, ApacheEL elParser) {
		this.def = def;
	}

	@Override
	public Object execute(Object[] params) throws Exception {
		try {
			return executeFunctionDef(params);
		} catch (Exception e) {
			// An empty error text rethrows the original exception unchanged; otherwise the
			// original cause is dropped and only the configured message surfaces.
			if (StringUtil.isEmpty(def.getError())) throw e;
			throw new InterfaceException(def.getError());
		}
	}

	protected abstract Object executeFunctionDef(Object[] params);

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}
}
