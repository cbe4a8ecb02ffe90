/*
 * Describes an executable filter that holds an ordered list of child tree nodes, plus a scope,
 * encoding, tag, level and a map of common string properties. The common properties can be read by
 * key, added one pair at a time or read as the whole map. combine takes a second filter
 * definition.
 */
package com.quavovik.eibs.core.model;

import java.util.List;
import java.util.Map;

public interface IFilterDef extends IExecutableDef {

	public String getScope();

	public void setScope(String scope);

	public void setSubList(List<IAbsDef> subList);

	public List<IAbsDef> getSubList();

	public void setEncoding(String encoding);

	public String getEncoding();

	public Map<String, String> getCommonsPropertyMap();

	public String getCommonsProperty(String key);
	
	public void addCommonsProperty(String key,String value);

	public void addSub(IAbsDef absDef);

	void combine(IFilterDef filterDef);

	public String getTag();

	public void setTag(String tag);
	
	public String getLevel();

	public void setLevel(String level);

}
