/*
 * Base class for expression evaluators, holding the Context and a version string that starts as
 * "1.0". The four-argument getExPression is the only abstract member. Every other method is an
 * empty default that returns null or does nothing, and subclasses override just the ones they
 * support.
 */
package com.quavovik.eibs.el;

import com.quavovik.eibs.core.model.IFuncDef;
import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.factory.BeanFactory;

import java.util.Map;

public abstract class AbstractEL {

	protected Context context;
	protected String version = "1.0";

	public AbstractEL(Context context) {
		this.context = context;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * The null return and empty setters mean a subclass that does not override these keeps no
	 * function map at all.
	 */
	public Map<BeanFactory.FunctionKey, IFuncDef> getFuncMap()
	{
		return null;
	}
	
	public void setFuncMap(Map<BeanFactory.FunctionKey, IFuncDef> funcMap)
	{
		
	}
	
	public void setFunctionMap(Map<BeanFactory.FunctionKey, IFuncDef> functionMap,
			Context context)
	{
		
	}

	public Map<BeanFactory.FunctionKey, IFunctionDef> getFunctionMap() 
	{
		return null;
	}

	public void setFunctionMap(
			Map<BeanFactory.FunctionKey, IFunctionDef> functionMap) 
	{	
	}

	public abstract Object getExPression(Context context,
			String MyExpression, Object[] objs, boolean isException);
	
	public Object getExPression(Context context, String MyExpression,
			Object[] objs){
		return null;
		
	}

	public Object dealElExpression(Context context, String MyExpression) {
		return null;
	}

	public Object dealTypeOfObj(String type, Context context) {
		return null;
	}

	public void putObjtoConext(String tag, Object obj) {

	}

}
