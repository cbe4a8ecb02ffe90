/*
 * Models a user-defined function element. Name, tag and error come from attributes. Input
 * parameters and body nodes are gathered from child elements into two lists that keep
 * configuration order. getInputs and getExecuteList hand back the live lists, so changes made
 * through them or through addInput are seen by every holder of this object, and getUnique builds a
 * key from the name alone.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IFunctionDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * &lt;function name tag error&gt;&lt;input tag type/&gt;...函数体...&lt;/function&gt;: 自定义函数,
 * 函数体与filter的子节点相同, 由CustomFunctionInstance执行
 */
@XStreamAlias("function")
public class FunctionDef extends AbsDef implements IFunctionDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String name;
	@XStreamAsAttribute
	private String tag;
	@XStreamAsAttribute
	private String error;
	/** 输入参数, 按配置顺序 */
	@XStreamImplicit
	private List<Input> inputs = new ArrayList<Input>();
	/** 函数体 */
	@XStreamImplicit
	private List<IAbsDef> executeList = new ArrayList<IAbsDef>();

	/**
	 * 自定义函数不是反射函数(constructor/method/field)
	 */
	@Override
	public String getMethod() {
		return CUSTOM_TYPE;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String getError() {
		return this.error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public List<Input> getInputs() {
		return this.inputs;
	}

	public void addInput(Input input) {
		this.inputs.add(input);
	}

	@Override
	public List<IAbsDef> getExecuteList() {
		return this.executeList;
	}

	/**
	 * Stores the given list reference instead of copying it, so the caller's list becomes the body
	 * and later edits to it show up here; passing null makes getExecuteList return null.
	 */
	public void setExecuteList(List<IAbsDef> executeList) {
		this.executeList = executeList;
	}

	/**
	 * The key depends only on name: a name of sum gives function:sum, and a null name gives
	 * function:null, so two functions with the same name share one key.
	 */
	@Override
	public String getUnique() {
		return new StringBuilder().append("function:").append(this.name).toString();
	}

	/**
	 * &lt;input tag type/&gt;: 函数的一个输入参数
	 */
	@XStreamAlias("input")
	public class Input implements Serializable {
		private static final long serialVersionUID = 1L;

		@XStreamAsAttribute
		private String tag;
		@XStreamAsAttribute
		private String type;

		public String getTag() {
			return this.tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public void setType(String type) {
			this.type = type;
		}

		public boolean equals(Object obj) {
			return EqualsBuilder.reflectionEquals(this, obj);
		}

		public int hashCode() {
			return HashCodeBuilder.reflectionHashCode(this);
		}
	}
}
