/*
 * Describes one func element that binds a namespace to a class, with a name and a static flag kept
 * as text; XStream fills all four values from XML attributes, using the aliases class and static.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IFuncDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * &lt;func namespace class static/&gt;: EL 2.0 中以命名空间引入的类
 */
@XStreamAlias("func")
public class FuncDef extends AbsDef implements IFuncDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String namespace;
	@XStreamAsAttribute
	@XStreamAlias("class")
	private String cls;
	@XStreamAsAttribute
	private String name;
	@XStreamAsAttribute
	@XStreamAlias("static")
	private String stc;

	@Override
	public String getCls() {
		return this.cls;
	}

	@Override
	public void setCls(String cls) {
		this.cls = cls;
	}

	@Override
	public String getNamespace() {
		return this.namespace;
	}

	@Override
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getStc() {
		return this.stc;
	}

	@Override
	public void setStc(String stc) {
		this.stc = stc;
	}

	@Override
	public String getUnique() {
		// Only the namespace forms the key, e.g. namespace str gives func:str, so two func
		// elements with the same namespace share a key whatever their class or name.
		return new StringBuilder().append("func:").append(this.namespace).toString();
	}
}
