/*
 * Describes one convertor element read by XStream: its attribute values plus an ordered list of
 * nested argument elements. Arguments can also be appended one at a time with addArgument.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.IConvertorDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * &lt;convertor tag scope value errorcode description&gt;: 转换器定义
 */
@XStreamAlias("convertor")
public class ConvertorDef extends AbsDef implements IConvertorDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String tag;
	@XStreamAsAttribute
	private String scope;
	@XStreamAsAttribute
	private String value;
	/**
	 * The Java field is errorCode, but the alias makes the XML attribute errorcode.
	 */
	@XStreamAsAttribute
	@XStreamAlias("errorcode")
	private String errorCode;
	@XStreamAsAttribute
	private String description;
	@XStreamImplicit
	private List<IArgumentDef> arguments = new ArrayList<IArgumentDef>();

	@Override
	public String getTag() {
		return this.tag;
	}

	@Override
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String getScope() {
		return this.scope;
	}

	@Override
	public void setScope(String scope) {
		this.scope = scope;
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
	public String getErrorCode() {
		return this.errorCode;
	}

	@Override
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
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
	public void addArgument(IArgumentDef argumentDef) {
		// Appends to whatever list is current, including one handed to setArguments, so that
		// caller's list grows as well.
		this.arguments.add(argumentDef);
	}

	@Override
	public void setArguments(List<IArgumentDef> arguments) {
		this.arguments = arguments;
	}

	@Override
	public List<IArgumentDef> getArguments() {
		return this.arguments;
	}

	@Override
	public String getUnique() {
		// The key uses the tag only, so tag toAmt gives convertor:toAmt. Value, scope and
		// arguments are ignored, so convertors with the same tag share one key.
		return new StringBuilder().append("convertor:").append(this.tag).toString();
	}
}
