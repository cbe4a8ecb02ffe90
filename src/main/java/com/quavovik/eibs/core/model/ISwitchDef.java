/*
 * Describes a switch by a condition string and a map from case values to SwitchDef.CaseDef
 * entries; addCaseMap adds entries to that map one case at a time.
 */
package com.quavovik.eibs.core.model;

import com.quavovik.eibs.core.model.impl.SwitchDef;

import java.util.Map;

public interface ISwitchDef {

	public String getCondition();

	public void setCondition(String condition);

	public Map<String, SwitchDef.CaseDef> getCaseMap() ;
	
	public void addCaseMap(String caseValue,SwitchDef.CaseDef caseDef);

}
