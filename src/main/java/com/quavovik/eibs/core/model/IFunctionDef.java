/*
 * Describes a function node that exposes a method string and an error string. The constants hold
 * the kind names method, constructor, field and custom.
 */
package com.quavovik.eibs.core.model;

public interface IFunctionDef extends IAbsDef {

	public String METHOD_TYPE = "method";

	public String CONSTRUCTOR_TYPE = "constructor";

	public String FIELD_TYPE = "field";
	
	public String CUSTOM_TYPE = "custom";

	public String getMethod();

	public String getError();

}
