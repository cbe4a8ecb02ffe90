/*
 * Holds one log element's message value and level, both read from XML attributes.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.ILogDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * &lt;log value level/&gt;: 日志定义
 */
@XStreamAlias("log")
public class LogDef extends AbsDef implements ILogDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String value;
	@XStreamAsAttribute
	private String level;

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getLevel() {
		return this.level;
	}

	@Override
	public void setLevel(String level) {
		this.level = level;
	}

	@Override
	public String getUnique() {
		// Keyed by the message value, e.g. value hello gives log:hello; level is not part of the
		// key, so entries that differ only in level share it.
		return new StringBuilder().append("log:").append(this.value).toString();
	}
}
