/*
 * Definition entry for a class that adds name, type and implementation strings to the id inherited
 * from IDefinition, using lower-case accessor names throughout.
 */
package com.quavovik.eibs.core.model;

public interface IClassDef extends IDefinition {

	public String getclassname();

	public void setclassname(String className);

	public String getclasstype();

	public void setclasstype(String classType);

	public String getimpl();

	public void setimpl(String impl);

}
