/*
 * Holds one validator: its id, condition, error code and description attributes plus an ordered
 * list of argument definitions. Arguments come either from XStream as direct child elements or
 * from addArgument calls.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.IValidatorDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * &lt;validator id condition errorcode description&gt;: 校验器定义
 */
@XStreamAlias("validator")
public class ValidatorDef extends AbsDef implements IValidatorDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String id;
	@XStreamAsAttribute
	private String condition;
	/**
	 * The XML attribute is errorcode in lower case; the alias maps it onto errorCode.
	 */
	@XStreamAsAttribute
	@XStreamAlias("errorcode")
	private String errorCode;
	@XStreamAsAttribute
	private String description;
	@XStreamImplicit
	private List<IArgumentDef> arguments = new ArrayList<IArgumentDef>();

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getCondition() {
		return this.condition;
	}

	@Override
	public void setCondition(String condition) {
		this.condition = condition;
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
		// Appends to the current list, so duplicates stay and the order follows the calls; after
		// setArguments, new arguments go into the list that was passed in.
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
		// The key is validator: plus the id, e.g. id v1 gives validator:v1.
		return new StringBuilder().append("validator:").append(this.id).toString();
	}
}
