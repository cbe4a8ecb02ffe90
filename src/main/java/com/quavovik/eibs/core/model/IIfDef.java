/*
 * Describes a conditional node as a map from condition strings to branch objects, with a separate
 * else branch.
 */
package com.quavovik.eibs.core.model;

import java.util.Map;

public interface IIfDef extends IAbsDef {

	public  Map<String, Object> getConditionMap();
	
	public void addConditionMap(String condition, Object object );

	public  Object getElseCondition() ;

	public void setElseCondition(Object elseCondition);
}
