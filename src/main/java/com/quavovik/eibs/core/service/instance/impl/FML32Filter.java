/*
 * Moves field values between the flow and an FML32 buffer. For type in, execute takes the buffer
 * from the context object and getFieldValue reads each field from it. For type out, packField
 * writes into the filter's own buffer. That buffer replaces the context object after the parent
 * execute returns.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;

import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.TypedFML32;

/**
 * FML32对象过滤器，该过滤器负责向后台传递FML32对象
 */
public class FML32Filter extends AbsFilter  {
	
	private TypedFML32 fml32 = new TypedFML32();
	
	public void execute(Context context) {
		context.setCurrentInstance(this);
		String type = getFilterDef().getType();
		if("in".equals(type)){
			fml32 = (TypedFML32) context.getObject();
		}
		super.execute(context);
		if("out".equals(type)){
			//交易内容被当前组包过滤器初始化
			context.setObject(fml32);
		}
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		//Etag为FML32字段ID
		String etag = (String) elParser.getExPression(context,fieldDef.getEtag(), null);
		// The etag must evaluate to a decimal field id; reads and writes use occurrence 0 only.
		int key = Integer.parseInt(etag);
		try {
			Object object = fml32.Fget(key,0);
			logger.info(context, "parse FML32 field["+etag+"],value["+object+"].");
			
			return object;
		} catch (Ferror e) {
			throw new InterfaceException("01101","FML32解包异常",e);
		}
	}

	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		// The value is converted by dealValueByType for the field's type before it is stored.
		fieldValue = dealValueByType(fieldValue,fieldDef.getType());
		
		String etag = (String) elParser.getExPression(context,fieldDef.getEtag(), null);
		logger.info(context, "config FML32 field["+etag+"],value["+fieldValue+"].");
		int key = Integer.parseInt(etag);
		try {
			fml32.Fchg(key,0, fieldValue);
		} catch (Ferror e) {
			throw new InterfaceException("01102","FML32组包异常",e);
		}
	}
	/**
	 * Writes "12" into occurrence 0 of one field on a fresh buffer.
	 */
	public static void main(String[] args){
		TypedFML32 fml32 = new TypedFML32();
		try {
			fml32.Fchg(167872287,0, "12");
		} catch (Ferror e) {
			throw new InterfaceException("10018","FML32组包异常",e);
		}
	}
}
