/*
 * Base for definition nodes that link upward to a parent, forming a tree. toString builds a path
 * from the root by recursively prefixing each parent's string, and subNodeOf walks the same parent
 * chain. Equality and hashing reflect over fields.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IAbsDef;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public abstract class AbsDef implements IAbsDef {
	/**
	 * Transient, so EqualsBuilder.reflectionEquals and HashCodeBuilder.reflectionHashCode skip it
	 * by default and the parent never affects equality.
	 */
	protected transient IAbsDef parentDef;
	@XStreamOmitField
	protected String label;

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setParentDef(IAbsDef parentDef) {
		this.parentDef = parentDef;
	}

	public IAbsDef getParentDef() {
		return this.parentDef;
	}

	public boolean equals(Object obj) {
		boolean b = EqualsBuilder.reflectionEquals(this, obj);
		return b;
	}

	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(new StringBuilder()
				.append("[")
				.append(getUnique())
				.append("]")
				.toString());
		// A node whose unique is "filter:a" under a parent printing "[connection:b]" yields
		// "[connection:b]-[filter:a]".
		if (this.parentDef != null)
			buffer.insert(0, this.parentDef + "-");
		return buffer.toString();
	}

	public boolean subNodeOf(Class<? extends IAbsDef> type) {
		for (IAbsDef nodeDef = this.parentDef; nodeDef != null; nodeDef = nodeDef.getParentDef()) {
			// Only an exact class match counts, not a subclass, and the search starts at the
			// parent, never this node.
			if (nodeDef.getClass().equals(type)) {
				return true;
			}
		}
		return false;
	}

	public List<IAbsDef> getExecuteList() {
		return new ArrayList<IAbsDef>();
	}
}
