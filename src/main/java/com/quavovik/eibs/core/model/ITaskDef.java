/*
 * Describes a task with an id, state and description, a map of property definitions by key, and
 * otherprocess, depencency, date and continueExcute strings. Properties can be read one at a time
 * by key, added singly or replaced as a whole map. The task extends neither IAbsDef nor
 * IDefinition.
 */
package com.quavovik.eibs.core.model;

import java.util.Map;

public interface ITaskDef {

	public String getId();

	public void setId(String id);

	public String getState();

	public void setState(String state);

	public String getDescription();

	public void setDescription(String description);

	public Map<String, IPropertyDef> getPropertyMap();

	public void setPropertyMap(Map<String, IPropertyDef> propertyMap);

	public void addProperty(String key, IPropertyDef def);

	public IPropertyDef getProperty(String key);
	
	
	public String getOtherprocess();

	
	
	public void setOtherprocess(String otherprocess);

	
	public String getDepencency();



	public void setDepencency(String depencency);

	

	public String getDate();

	public String getContinueExcute() ;

	public void setContinueExcute(String continueExcute) ;

	public void setDate(String date);
}
