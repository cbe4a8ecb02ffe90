/*
 * Converts between a WTC TypedString and a Java String. "in" replaces the context object with its
 * toString() text, and "out" wraps the context String in a new TypedString. A standalone main
 * builds a TypedFML32 with one field and wraps an Ferror as code 10018.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;

import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedString;

public class TypedStringFilter extends AbsFilter {
	
	private TypedString typedStr=new TypedString();
	@Override
	public void execute(Context context) {
		logger.info(context, "############TypedStringFilter is running############");
		context.setCurrentInstance(this);
		
		String type=this.getFilterDef().getType();
		if("in".equals(type)) {
			logger.info(context, "############TypedStringFilter解析转换############");
			
			// A context object that is not a TypedString throws ClassCastException.
			typedStr=(TypedString)context.getObject();
			String str=typedStr.toString();
			logger.info(context,"after parser typedString:"+str);
	    	context.setObject(str);		
		}
		if("out".equals(type)) {
			logger.info(context, "############TypedStringFilter组装转换############");
			logger.info(context,"config String to typedString:"+context.getObject());
			// The context object must be a String. Anything else throws ClassCastException.
			typedStr=new TypedString((String)context.getObject());
			context.setObject(typedStr);
		}	
		logger.info(context, "############TypedStringFilter has finished running############");
	}
	
	public static void main(String[] args) {
		TypedFML32 fml32=new TypedFML32();
		try{
			// Sets occurrence 0 of the given field id to "12".
			fml32.Fchg(167872287,0,"12");
		}catch (Ferror e) {
			throw new InterfaceException("10018", "FML32组包异常", e);
		}
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}
	

}
