/*
 * Describes an executable definition that has both an id and a place in the tree. It names a ref,
 * a via value, a type, an executing class, a times value and an error description.
 */
package com.quavovik.eibs.core.model;

public interface IExecutableDef extends IDefinition, IAbsDef {

	public String getRef();

	public void setRef(String ref);

	public String getVia();

	public void setVia(String via);

	public void setType(String type);

	public String getType();

	public String getExecuteClass();

	public void setExecuteClass(String executeClass);
	
	public String getTimes();

	public void setTimes(String times);


    public String getErrorDescription();

    public void setErrorDescription(String errorDescription);
}
