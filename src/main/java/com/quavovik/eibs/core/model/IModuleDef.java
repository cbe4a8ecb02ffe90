/*
 * Describes a module node with an id, a type and a map of field definitions keyed by string.
 */
package com.quavovik.eibs.core.model;

import java.util.Map;

public interface IModuleDef extends IAbsDef {
	public String getId();

	public String getType();

	public void setId(String id);

	public void setType(String type);

	public Map<String, IFieldDef> getMap();

	public void setMap(Map<String, IFieldDef> map);
}
