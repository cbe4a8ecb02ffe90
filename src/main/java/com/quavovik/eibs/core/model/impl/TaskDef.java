/*
 * Holds a scheduled task definition from services.xml: seven string attributes mapped by XStream
 * and a map of named property definitions kept in insertion order. Every accessor stores and
 * returns references as given, with no checks or parsing, so date and the other attribute strings
 * reach callers exactly as written in the file. Properties are added with addProperty and looked
 * up with getProperty, and equals and hashCode cover every field by reflection.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.model.ITaskDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * services.xml中&lt;tasks&gt;下的&lt;task id description state otherprocess depencency date continueExcute&gt;
 * 定时任务定义, 以property为参数
 */
@XStreamAlias("task")
public class TaskDef implements ITaskDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String id;
	@XStreamAsAttribute
	private String state;
	@XStreamAsAttribute
	private String description;
	@XStreamAsAttribute
	private String otherprocess;
	@XStreamAsAttribute
	private String depencency;
	@XStreamAsAttribute
	private String date;
	@XStreamAsAttribute
	private String continueExcute;
	@XStreamImplicit
	private Map<String, IPropertyDef> propertyMap = new LinkedHashMap<String, IPropertyDef>();

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getState() {
		return this.state;
	}

	@Override
	public void setState(String state) {
		this.state = state;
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
	public Map<String, IPropertyDef> getPropertyMap() {
		return this.propertyMap;
	}

	/**
	 * Takes the caller's map as it is; a null map makes both addProperty and getProperty throw
	 * NullPointerException.
	 */
	@Override
	public void setPropertyMap(Map<String, IPropertyDef> propertyMap) {
		this.propertyMap = propertyMap;
	}

	/**
	 * An existing key is overwritten in its original position, and a null key is accepted because
	 * the default map is a LinkedHashMap.
	 */
	@Override
	public void addProperty(String key, IPropertyDef def) {
		this.propertyMap.put(key, def);
	}

	/**
	 * 不存在时返回null
	 */
	@Override
	public IPropertyDef getProperty(String key) {
		// Null also comes back when the key was stored with a null definition, so a null result
		// does not tell an absent key apart from a null entry.
		return this.propertyMap.get(key);
	}

	@Override
	public String getOtherprocess() {
		return this.otherprocess;
	}

	@Override
	public void setOtherprocess(String otherprocess) {
		this.otherprocess = otherprocess;
	}

	@Override
	public String getDepencency() {
		return this.depencency;
	}

	@Override
	public void setDepencency(String depencency) {
		this.depencency = depencency;
	}

	@Override
	public String getDate() {
		return this.date;
	}

	@Override
	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public String getContinueExcute() {
		return this.continueExcute;
	}

	@Override
	public void setContinueExcute(String continueExcute) {
		this.continueExcute = continueExcute;
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
