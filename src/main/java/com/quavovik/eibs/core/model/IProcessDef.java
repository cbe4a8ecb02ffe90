/*
 * Describes a process by an id, an exception task name and an ordered list of tree nodes. The
 * process itself is not an IAbsDef node.
 */
package com.quavovik.eibs.core.model;

import java.util.List;

public interface IProcessDef {

	public String getId();

	public void setId(String id);

	public String getExceptionTaskName();

	public void setExceptionTaskName(String exceptionTaskName);

	public List<IAbsDef> getSubList();

	public void setSubList(List<IAbsDef> subList);

}
