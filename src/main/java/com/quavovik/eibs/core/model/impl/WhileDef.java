package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IWhileDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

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
		return new StringBuilder().append("while:").append(this.condition).toString();
	}
}
