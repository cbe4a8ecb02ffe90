/*
 * Describes a log node that holds a value and a level, both as strings.
 */
package com.quavovik.eibs.core.model;

public interface ILogDef extends IAbsDef {

	public String getValue();

	public void setValue(String value);

	public String getLevel();

	public void setLevel(String level);

}
