/*
 * Holds one service definition as plain fields plus an ordered map from property name to value.
 * XML mapping is done by the converter named in the class annotation rather than by field
 * annotations, so a new field is read or written only if that converter handles it. deepClone
 * gives an independent copy through serialization, and equals and hashCode work by reflection over
 * all fields.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.model.converter.ServiceDefConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * services.xml中的&lt;service id type expression description state&gt;&lt;property name value/&gt;&lt;/service&gt;
 */
@XStreamAlias("service")
@XStreamConverter(ServiceDefConverter.class)
public class ServiceDef implements IServiceDef {

	private static final long serialVersionUID = 1L;

	private String id;
	private String type;
	private String language;
	private String encoding;
	private String state;
	private String expression;
	private String description;
	/**
	 * LinkedHashMap keeps properties in the order they were first added; adding a name that is
	 * already present replaces its value but keeps its position.
	 */
	private Map<String, String> propertyMap = new LinkedHashMap<String, String>();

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
	public String getLanguage() {
		return this.language;
	}

	@Override
	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String getEncoding() {
		return this.encoding;
	}

	@Override
	public void setEncoding(String encoding) {
		this.encoding = encoding;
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
	public String getExpression() {
		return this.expression;
	}

	@Override
	public void setExpression(String expression) {
		this.expression = expression;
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
	public Map<String, String> getPropertyMap() {
		return this.propertyMap;
	}

	@Override
	public void setPropertyMap(Map<String, String> propertyMap) {
		this.propertyMap = propertyMap;
	}

	/**
	 * Writes into whatever map is current, so after setPropertyMap(null) this throws
	 * NullPointerException, and after setPropertyMap with another map it changes that caller-owned
	 * map.
	 */
	@Override
	public void addProperty(String name, String value) {
		this.propertyMap.put(name, value);
	}

	/**
	 * 通过序列化进行深复制
	 */
	@Override
	public IServiceDef deepClone() {
		// Serializes and then deserializes the whole object, so propertyMap is copied too; every
		// field value, including a map given to setPropertyMap, must be serializable, or
		// SerializationUtils throws SerializationException.
		return (IServiceDef) SerializationUtils.clone(this);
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
