/*
 * Converts between a WTC TypedCArray and raw bytes. For "in", it takes the TypedCArray from the
 * context and puts its carray bytes there. For "out", it takes a String (encoded with the filter's
 * encoding) or a byte[] and wraps it in the typedCArray field, with the send size equal to the
 * byte count. The encoding is read again from the filter definition on every execute.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;

import java.io.UnsupportedEncodingException;

import weblogic.wtc.jatmi.TypedCArray;

public class TypedCArrayFilter extends AbsFilter {
	/**
	 * Reused across calls. "out" fills whichever instance is current, which may be one taken from
	 * an earlier "in".
	 */
	private TypedCArray typedCArray= new TypedCArray();
	String encoding =null;
	@Override
	public void execute(Context context) {
		encoding=this.getFilterDef().getEncoding();
		logger.info(context, "############TypedCArrayFilter is running############");
		context.setCurrentInstance(this);
		
		String type=this.getFilterDef().getType();
		if("in".equals(type)) {
			logger.info(context, "############TypedCArrayFilter解析转换############");
			typedCArray=(TypedCArray)context.getObject();
			byte[] retdata=typedCArray.carray;
			logger.info(context,"parser TypedCArray:"+retdata);
	    	context.setObject(retdata);		
		}
		// A separate if, not an else. A type other than "in" or "out" leaves the context object
		// untouched.
		if("out".equals(type)) {
			logger.info(context, "############TypedCArrayFilter组装转换############");
			byte[] snddata=null;
			Object obj=context.getObject();
			if(obj instanceof String) {
				try {
					// The filter's encoding sets the byte count. For example, "hello" in a
					// single-byte encoding gives 5 bytes.
					snddata=String.valueOf(obj).getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					throw new InterfaceException("00403",
							new StringBuilder("unsupported encoding:").append(encoding).toString(), e);
				}
			}else if(obj instanceof byte[]) {
				snddata=(byte[])context.getObject();
			}
			// The send size matches the array length, so the whole payload is sent.
			typedCArray.setSendSize(snddata.length);
			typedCArray.carray= snddata;
			context.setObject(typedCArray);
		}
		logger.info(context, "############TypedCArrayFilter has finished running############");
	}
	
	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}
	

}
