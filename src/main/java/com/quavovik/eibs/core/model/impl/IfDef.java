/*
 * Models an if node. conditionMap keeps each condition, in the order added, with its branch value,
 * and elseCondition holds the fallback branch. getUnique names the node by its first condition,
 * and that name feeds AbsDef.toString.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IIfDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("if")
public class IfDef extends AbsDef implements Serializable, IIfDef {
	private static final long serialVersionUID = 1L;

	@XStreamImplicit
	private Map<String, Object> conditionMap = new LinkedHashMap<String, Object>();

	@XStreamAlias("else")
	private Object elseCondition;

	public Map<String, Object> getConditionMap() {
		return this.conditionMap;
	}

	public void addConditionMap(String condition, Object value) {
		this.conditionMap.put(condition, value);
	}

	public Object getElseCondition() {
		return this.elseCondition;
	}

	public void setElseCondition(Object elseCondition) {
		this.elseCondition = elseCondition;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean b = EqualsBuilder.reflectionEquals(this, obj);
		return b;
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String getUnique() {
		// Adding conditions "a>1" then "b" gives "if:a>1". With no conditions, next() throws
		// NoSuchElementException, so toString on an empty IfDef throws too.
		return new StringBuilder().append("if:").append((String)conditionMap.keySet().iterator().next()).toString();
	}
}
