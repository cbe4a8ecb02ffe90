/*
 * Filter step that marks itself as the context's current instance, then runs the inherited filter
 * logic; field lookups return null.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;

public class APIFilter extends AbsFilter {

	public void execute(Context context) {
		context.setCurrentInstance(this);
		
		super.execute(context);
	}
	
	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}

}
