/*
 * A field definition that adds key and srckey strings to all the attributes of a field.
 */
package com.quavovik.eibs.core.model;

public interface ISubfieldDef extends IFieldDef {

	public String getKey();

	public void setKey(String key);

	public String getSrckey();

	public void setSrckey(String srckey);

}
