/*
 * Holds one parsed foreach element: the loop's tag, bounds, step, condition, scope and exception
 * flag as XML attributes, and its nested definitions as child elements. It also holds property
 * definitions and a running count, which stay out of the XML. XStream fills the attribute and
 * child fields through the annotations. The omitted fields are filled only through addPropertyDef
 * and setCurrentCount. The getters hand out the live list and map, so callers that add to them
 * change this definition.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IForeachDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * &lt;foreach tag begin end step condition scope ignoreException&gt;: 循环定义
 */
@XStreamAlias("foreach")
public class ForeachDef extends AbsDef implements IForeachDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String tag;
	@XStreamAsAttribute
	private String begin;
	@XStreamAsAttribute
	private String end;
	@XStreamAsAttribute
	private String condition;
	@XStreamAsAttribute
	private String step;
	@XStreamAsAttribute
	private String scope;
	/**
	 * The alias binds the XML attribute ignoreException to this field, whose name differs; the XML
	 * must use the attribute name, not the field name.
	 */
	@XStreamAsAttribute
	@XStreamAlias("ignoreException")
	private boolean ignoreExption;
	/**
	 * Implicit list: nested elements appear directly inside foreach with no wrapper element and
	 * are kept in document order.
	 */
	@XStreamImplicit
	private List<IAbsDef> subList = new ArrayList<IAbsDef>();
	/** connection下foreach的property */
	@XStreamOmitField
	private Map<String, IPropertyDef> propertyDefs = new LinkedHashMap<String, IPropertyDef>();
	/** 运行时的当前循环值, 不属于定义本身 */
	@XStreamOmitField
	private transient int currentCount;

	@Override
	public String getTag() {
		return this.tag;
	}

	@Override
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String getBegin() {
		return this.begin;
	}

	@Override
	public void setBegin(String begin) {
		this.begin = begin;
	}

	@Override
	public String getEnd() {
		return this.end;
	}

	@Override
	public void setEnd(String end) {
		this.end = end;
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
	public String getStep() {
		return this.step;
	}

	@Override
	public void setStep(String step) {
		this.step = step;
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
	public boolean isIgnoreExption() {
		return this.ignoreExption;
	}

	@Override
	public void setIgnoreExption(boolean ignore) {
		this.ignoreExption = ignore;
	}

	@Override
	public List<IAbsDef> getSubList() {
		return this.subList;
	}

	@Override
	public void setSubList(List<IAbsDef> sublist) {
		this.subList = sublist;
	}

	@Override
	public Map<String, IPropertyDef> getPropertyDefs() {
		return this.propertyDefs;
	}

	@Override
	public void addPropertyDef(String key, IPropertyDef propertyDef) {
		// LinkedHashMap semantics: a repeated key replaces the earlier definition but keeps that
		// key's original position in iteration order.
		this.propertyDefs.put(key, propertyDef);
	}

	@Override
	public int getCurrentCount() {
		return this.currentCount;
	}

	@Override
	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	@Override
	public String getUnique() {
		// The key is the prefix plus the tag, e.g. tag loop1 gives foreach:loop1, and a null tag
		// gives foreach:null.
		return new StringBuilder().append("foreach:").append(this.tag).toString();
	}
}
