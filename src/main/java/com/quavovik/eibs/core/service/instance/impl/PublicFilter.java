/*
 * Runs the common field processing and keeps, per object, a counter that next uses to step through
 * its array length.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;

import java.util.HashMap;
import java.util.Map;

public class PublicFilter extends AbsFilter {
	
	Map<Object , Integer[]> arrayLenMap = new HashMap<Object, Integer[]>();

	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		super.execute(context);
		if("out".equals(getFilterDef().getType())){
			
		}else{
			
		}
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}
	
	/**
	 * The counter starts at 0 with the length from getArrayLen; each call returns true and
	 * advances until the length is reached, so length 2 gives true, true, then false.
	 */
	public boolean next(Object object){
		if(!arrayLenMap.containsKey(object)){
			int len = getArrayLen(object);
			arrayLenMap.put(object, new Integer[]{0, len});
		}
		Integer[] lens = arrayLenMap.get(object);
		if(lens[0] >= lens[1]){
			return false;
		}
		lens[0] += 1;
		return true;
	}
}
