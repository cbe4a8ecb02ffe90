package com.quavovik.eibs.core.service;

/**
 * 
 * FactoryContext provides a method to help user get context and interface
 * object
 * 
 */
public class ContextFactory {

	private Context context;
	private Object interfaceObj;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Context.getFactory builds one bound to itself. setContext can later point it at another
	 * context.
	 */
	public ContextFactory(Context context) {
		this.context = context;
	}

	public Object getInterfaceObj() {
		return interfaceObj;
	}

	public void setInterfaceObj(Object interfaceObj) {
		this.interfaceObj = interfaceObj;
	}

}
