/*
 * Describes a loop node whose begin, end, step and condition values are held as strings. It also
 * has a tag, a scope, a flag for ignoring exceptions and an ordered list of child nodes. It keeps
 * property definitions by key and a mutable int current count.
 */
package com.quavovik.eibs.core.model;

import java.util.List;
import java.util.Map;

public interface IForeachDef extends IAbsDef {

	public String getTag();

	public void setTag(String tag);

	public String getBegin();

	public void setBegin(String begin);

	public String getEnd();

	public void setEnd(String end);

	public String getCondition();

	public void setCondition(String condition);

	public String getStep();

	public void setStep(String step);

	public String getScope();

	public void setScope(String scope);

	public boolean isIgnoreExption();

	public void setIgnoreExption(boolean ignore);

	public List<IAbsDef> getSubList();

	public void setSubList(List<IAbsDef> sublist);

	public Map<String, IPropertyDef> getPropertyDefs();

	public void addPropertyDef(String key, IPropertyDef propertyDef);

	/**
	 * The current count is stored on the definition object itself, so every user of a single
	 * instance reads and writes the same value.
	 */
	public int getCurrentCount();

	public void setCurrentCount(int currentCount);

}
