/*
 * Maps one argument element of the configuration XML through XStream, with each annotated field
 * becoming an attribute of that element, and exposes the values through the IArgumentDef
 * accessors.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IArgumentDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * &lt;argument id value type direction description/&gt;: 参数定义
 */
@XStreamAlias("argument")
public class ArgumentDef extends AbsDef implements IArgumentDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String id;
	@XStreamAsAttribute
	private String value;
	@XStreamAsAttribute
	private String type;
	@XStreamAsAttribute
	private String direction;
	@XStreamAsAttribute
	private String description;

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getDirection() {
		return this.direction;
	}

	@Override
	public void setDirection(String direction) {
		this.direction = direction;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getUnique() {
		// The key is the prefix plus id, so id acctNo gives argument:acctNo. A null id appends the
		// text null, giving argument:null.
		return new StringBuilder().append("argument:").append(this.id).toString();
	}
}
