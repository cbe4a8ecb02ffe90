/*
 * Models a switch element under a connection. The switch condition is an attribute, and its case
 * entries are kept in a LinkedHashMap keyed by the value passed to addCaseMap, which preserves
 * configuration order. Each CaseDef holds its own condition, value, type and one nested property
 * definition, and is written only through setters.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.model.ISwitchDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * &lt;switch condition&gt;&lt;case condition value type&gt;&lt;property/&gt;&lt;/case&gt;...&lt;/switch&gt;
 * (connection下), case按配置顺序以condition为键
 */
@XStreamAlias("switch")
public class SwitchDef implements ISwitchDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String condition;
	@XStreamImplicit
	private Map<String, CaseDef> caseMap = new LinkedHashMap<String, CaseDef>();

	@Override
	public String getCondition() {
		return this.condition;
	}

	@Override
	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * Returns the live map, so callers that add to it bypass addCaseMap but still change this
	 * switch.
	 */
	@Override
	public Map<String, CaseDef> getCaseMap() {
		return this.caseMap;
	}

	/**
	 * A repeated caseValue replaces the earlier CaseDef in place, so the map never holds two cases
	 * for one key and the first one's position is kept.
	 */
	@Override
	public void addCaseMap(String caseValue, CaseDef caseDef) {
		this.caseMap.put(caseValue, caseDef);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * &lt;case condition value type&gt;&lt;property .../&gt;&lt;/case&gt;
	 */
	@XStreamAlias("case")
	public class CaseDef implements Serializable {
		private static final long serialVersionUID = 1L;

		@XStreamAsAttribute
		private String condition;
		@XStreamAsAttribute
		private String value;
		@XStreamAsAttribute
		private String type;
		@XStreamAlias("property")
		private IPropertyDef propertyDef;

		public void setCondition(String condition) {
			this.condition = condition;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setPropertyDef(IPropertyDef propertyDef) {
			this.propertyDef = propertyDef;
		}

		/**
		 * Compares condition, value, type and propertyDef by reflection; propertyDef is compared
		 * through its own equals.
		 */
		public boolean equals(Object obj) {
			return EqualsBuilder.reflectionEquals(this, obj);
		}

		public int hashCode() {
			return HashCodeBuilder.reflectionHashCode(this);
		}
	}
}
