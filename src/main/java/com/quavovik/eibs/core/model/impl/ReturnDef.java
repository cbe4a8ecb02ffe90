package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IReturnDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * &lt;return value/&gt;: 返回定义
 */
@XStreamAlias("return")
public class ReturnDef extends AbsDef implements IReturnDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String value;

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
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
		return new StringBuilder().append("return:").append(this.value).toString();
	}
}
