/*
 * Holds one while loop: its condition attribute and the nested definitions run inside it, read as
 * direct child elements in document order.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IWhileDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * &lt;while condition&gt;: 条件循环定义
 */
@XStreamAlias("while")
public class WhileDef extends AbsDef implements IWhileDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String condition;
	@XStreamImplicit
	private List<IAbsDef> subList = new ArrayList<IAbsDef>();

	@Override
	public String getCondition() {
		return this.condition;
	}

	@Override
	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Override
	public List<IAbsDef> getSubList() {
		return this.subList;
	}

	@Override
	public void setSubList(List<IAbsDef> subList) {
		this.subList = subList;
	}

	@Override
	public String getUnique() {
		// The condition text itself forms the key, e.g. i < 3 gives while:i < 3, so two loops with
		// identical conditions share a key.
		return new StringBuilder().append("while:").append(this.condition).toString();
	}
}
