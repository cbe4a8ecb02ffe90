/*
 * Describes a return node that carries a single string value.
 */
package com.quavovik.eibs.core.model;

public interface IReturnDef extends IAbsDef {

	public String getValue();

	public void setValue(String value);

}
