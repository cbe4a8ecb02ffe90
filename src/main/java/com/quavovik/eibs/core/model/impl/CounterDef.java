/*
 * Holds one counter definition read from XML: XStream fills six attribute-mapped fields, and
 * callers read or change them only through the ICounterDef getters and setters, which store and
 * return values with no checks or conversion.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.ICounterDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * &lt;counter tblnam source sql initSql value beforeStep/&gt;: 计数器定义(commons.xml)
 */
@XStreamAlias("counter")
public class CounterDef implements ICounterDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String tblnam;
	@XStreamAsAttribute
	private String source;
	@XStreamAsAttribute
	private String sql;
	@XStreamAsAttribute
	private String initSql;
	@XStreamAsAttribute
	private String value;
	/**
	 * A primitive, so when the attribute is missing from the element the field keeps Java's
	 * default of false rather than null.
	 */
	@XStreamAsAttribute
	private boolean beforeStep;

	@Override
	public String getTblnam() {
		return this.tblnam;
	}

	@Override
	public void setTblnam(String tblnam) {
		this.tblnam = tblnam;
	}

	@Override
	public String getSource() {
		return this.source;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String getSql() {
		return this.sql;
	}

	@Override
	public void setSql(String sql) {
		this.sql = sql;
	}

	@Override
	public String getInitSql() {
		return this.initSql;
	}

	@Override
	public void setInitSql(String initSql) {
		this.initSql = initSql;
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
	public boolean getBeforeStep() {
		return this.beforeStep;
	}

	@Override
	public void setBeforeStep(boolean beforeStep) {
		this.beforeStep = beforeStep;
	}

	/**
	 * Compares every non-static, non-transient field by reflection, so two counters are equal only
	 * when all six attributes match, with a null matching only a null.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/**
	 * The hash is built from every field as well, so a counter changed through a setter while it
	 * is a key in a hash-based map or set can no longer be found there.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
