/*
 * Describes a loop node by a condition string and an ordered list of child nodes.
 */
package com.quavovik.eibs.core.model;

import java.util.List;

public interface IWhileDef extends IAbsDef {

	public String getCondition();

	public void setCondition(String condition);

	public List<IAbsDef> getSubList();

	public void setSubList(List<IAbsDef> subList);

}
