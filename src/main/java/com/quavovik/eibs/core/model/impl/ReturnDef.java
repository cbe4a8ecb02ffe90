/*
 * Holds one return element's value attribute, read by XStream from the XML.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IReturnDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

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
	public String getUnique() {
		// The key is return: plus the value, e.g. value ok gives return:ok, and a null value gives
		// return:null.
		return new StringBuilder().append("return:").append(this.value).toString();
	}
}
