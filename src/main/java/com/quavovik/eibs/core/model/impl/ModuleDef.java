/*
 * Holds one message module: its id and type attributes and its field definitions, kept in a
 * LinkedHashMap so iteration follows insertion order.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.IModuleDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * &lt;module id type&gt;&lt;field .../&gt;...&lt;/module&gt;: 报文模块定义, 字段以etag为键
 */
@XStreamAlias("module")
public class ModuleDef extends AbsDef implements IModuleDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String id;
	@XStreamAsAttribute
	private String type;
	/**
	 * Implicit map: field elements sit directly under module. setMap replaces the whole map, and
	 * getMap returns the live instance, so changes made through it alter this module.
	 */
	@XStreamImplicit
	private Map<String, IFieldDef> map = new LinkedHashMap<String, IFieldDef>();

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public Map<String, IFieldDef> getMap() {
		return this.map;
	}

	@Override
	public void setMap(Map<String, IFieldDef> map) {
		this.map = map;
	}

	@Override
	public String getUnique() {
		// The key is module: plus the id, e.g. id head gives module:head.
		return new StringBuilder().append("module:").append(this.id).toString();
	}
}
