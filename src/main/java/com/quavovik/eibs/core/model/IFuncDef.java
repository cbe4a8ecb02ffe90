/*
 * Describes a function node by class, namespace and name strings, plus an stc string.
 */
package com.quavovik.eibs.core.model;

public interface IFuncDef extends IAbsDef {

	public String getCls();

	public void setCls(String cls);

	public String getNamespace();

	public void setNamespace(String namespace);

	public String getName();

	public void setName(String name);
	
	public String getStc();

	
	public void setStc(String stc);

}
