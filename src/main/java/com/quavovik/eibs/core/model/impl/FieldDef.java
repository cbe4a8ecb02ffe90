/*
 * Maps one field element of the configuration through XStream, with the class-level
 * NullStringConverter handling its conversion. It holds the element's attributes (tag, etag, type,
 * fill, size, varsize, required, validator, codetable, ref, split, direct and more) and three
 * child lists: convertors mixed with validators, arguments, and subfields. The list getters return
 * the live lists rather than copies, and setters swap in the caller's list by reference. getUnique
 * keys a field by its tag alone.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.ISubfieldDef;
import com.quavovik.eibs.core.model.converter.NullStringConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * &lt;field&gt;: 字段定义, 也是&lt;subfield&gt;(SubfieldDef)的父类
 */
@XStreamAlias("field")
@XStreamConverter(NullStringConverter.class)
public class FieldDef extends AbsDef implements IFieldDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String id;
	@XStreamAsAttribute
	private String tag;
	@XStreamAsAttribute
	private String etag;
	@XStreamAsAttribute
	private String type;
	@XStreamAsAttribute
	private String fill;
	@XStreamAsAttribute
	private String size;
	/**
	 * The Java field varSize is read from and written to the XML attribute varsize.
	 */
	@XStreamAsAttribute
	@XStreamAlias("varsize")
	private String varSize;
	/**
	 * This is a primitive, so it can never be null, and a field element without a required
	 * attribute leaves it false.
	 */
	@XStreamAsAttribute
	private boolean required;
	/**
	 * Omitted by XStream, so group never comes from the XML; it holds null until setGroup is
	 * called.
	 */
	@XStreamOmitField
	private String group;
	@XStreamAsAttribute
	private String description;
	@XStreamAsAttribute
	private String value;
	@XStreamAsAttribute
	private String scope;
	@XStreamAsAttribute
	private String codetable;
	@XStreamAsAttribute
	private String validator;
	@XStreamAsAttribute
	private String ref;
	@XStreamAsAttribute
	private String split;
	@XStreamAsAttribute
	private String direct;
	/** convertor与validator子节点, 按配置顺序 */
	@XStreamImplicit
	private List<Object> convertorsAndValidators = new ArrayList<Object>();
	/**
	 * Arguments and subfields are implicit collections too, so their child elements sit directly
	 * inside the field element with no wrapper.
	 */
	@XStreamImplicit
	private List<IArgumentDef> arguments = new ArrayList<IArgumentDef>();
	@XStreamImplicit
	private List<ISubfieldDef> subfields = new ArrayList<ISubfieldDef>();

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getTag() {
		return this.tag;
	}

	@Override
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String getEtag() {
		return this.etag;
	}

	@Override
	public void setEtag(String etag) {
		this.etag = etag;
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
	public String getFill() {
		return this.fill;
	}

	@Override
	public void setFill(String fill) {
		this.fill = fill;
	}

	@Override
	public String getSize() {
		return this.size;
	}

	@Override
	public void setSize(String size) {
		this.size = size;
	}

	@Override
	public String getVarSize() {
		return this.varSize;
	}

	@Override
	public void setVarSize(String varSize) {
		this.varSize = varSize;
	}

	@Override
	public boolean isRequired() {
		return this.required;
	}

	@Override
	public void setRequired(boolean required) {
		this.required = required;
	}

	@Override
	public String getGroup() {
		return this.group;
	}

	@Override
	public void setGroup(String group) {
		this.group = group;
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
	public String getValue() {
		return this.value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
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
	public String getCodetable() {
		return this.codetable;
	}

	@Override
	public void setCodetable(String codetable) {
		this.codetable = codetable;
	}

	@Override
	public List<Object> getConvertorsAndValidators() {
		return this.convertorsAndValidators;
	}

	/**
	 * The given list may hold validator entries as well as convertors. It replaces the current
	 * list by reference, so the caller's later edits show through the getter.
	 */
	@Override
	public void setConvertorsAndValidators(List<Object> convertors) {
		this.convertorsAndValidators = convertors;
	}

	@Override
	public void setArguments(List<IArgumentDef> arguments) {
		this.arguments = arguments;
	}

	/**
	 * Returns the same list that setArguments stored or that XStream filled, not a copy.
	 */
	@Override
	public List<IArgumentDef> getAuguments() {
		return this.arguments;
	}

	@Override
	public String getValidator() {
		return this.validator;
	}

	@Override
	public void setValidator(String validator) {
		this.validator = validator;
	}

	@Override
	public String getRef() {
		return this.ref;
	}

	@Override
	public void setRef(String ref) {
		this.ref = ref;
	}

	@Override
	public List<ISubfieldDef> getSubfields() {
		return this.subfields;
	}

	/**
	 * Stores the given list itself, so passing null makes getSubfields return null.
	 */
	@Override
	public void setSubfields(List<ISubfieldDef> list) {
		this.subfields = list;
	}

	@Override
	public String getSplit() {
		return this.split;
	}

	@Override
	public void setSplit(String split) {
		this.split = split;
	}

	@Override
	public String getDirect() {
		return this.direct;
	}

	@Override
	public void setDirect(String direct) {
		this.direct = direct;
	}

	@Override
	public String getUnique() {
		// The key is field: plus the tag, so tag amt gives field:amt. id, etag and type do not
		// enter it, so two fields sharing a tag share a key.
		return new StringBuilder().append("field").append(":").append(this.tag).toString();
	}
}
