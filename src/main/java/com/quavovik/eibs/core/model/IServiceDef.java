/*
 * Describes a service by id, type, language, encoding, state, expression and description, along
 * with a string-to-string property map.
 */
package com.quavovik.eibs.core.model;

import java.io.IOException;
import java.util.Map;

public interface IServiceDef extends IDefinition {
	public String getId();

	public void setId(String id);

	public String getType();

	public void setType(String type);

	public String getLanguage();

	public void setLanguage(String language);

	public String getEncoding();

	public void setEncoding(String encoding);

	public String getState();

	public void setState(String state);

	public String getExpression();

	public void setExpression(String expression);

	public String getDescription();

	public void setDescription(String description);

	public Map<String, String> getPropertyMap();

	public void setPropertyMap(Map<String, String> propertyMap);

	/**
	 * Adds one name and value pair to the property map without replacing the whole map.
	 */
	public void addProperty(String name, String value);

	/**
	 * Callers of deepClone must handle both of the checked exceptions it declares, IOException and
	 * ClassNotFoundException.
	 */
	public IServiceDef deepClone() throws IOException, ClassNotFoundException;

}
