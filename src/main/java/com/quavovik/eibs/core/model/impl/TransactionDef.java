/*
 * Holds a transaction definition. Scalar settings are mapped from attributes, the process element
 * becomes one IProcessDef, and step elements gather in order into the steps list. The owning
 * interface is a back-reference that XML mapping skips, so after parsing it is null until
 * setInterfaceDef links the transaction to its interface. Getters and setters pass values through
 * unchanged, and equals and hashCode work by reflection over the non-transient fields.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.model.IProcessDef;
import com.quavovik.eibs.core.model.IStepDef;
import com.quavovik.eibs.core.model.ITransactionDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * &lt;transaction id version loglevel description expression detail timeout singleton reload&gt;: 事务定义
 */
@XStreamAlias("transaction")
public class TransactionDef implements ITransactionDef {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String id;
	@XStreamAsAttribute
	private String version;
	@XStreamAsAttribute
	@XStreamAlias("loglevel")
	private String logLevel;
	@XStreamAsAttribute
	private String description;
	@XStreamAsAttribute
	private String expression;
	@XStreamAsAttribute
	private String detail;
	/**
	 * A primitive long, so a missing timeout attribute leaves 0; singleton and reload likewise
	 * default to false when their attributes are absent.
	 */
	@XStreamAsAttribute
	private long timeout;
	@XStreamAsAttribute
	private boolean singleton;
	@XStreamAsAttribute
	private boolean reload;
	/** 所属接口(反向引用, 不参与比较与序列化) */
	@XStreamOmitField
	private transient IInterfaceDef interfaceDef;
	@XStreamAlias("process")
	private IProcessDef processDef;
	@XStreamImplicit
	private List<IStepDef> steps = new ArrayList<IStepDef>();

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getDetail() {
		return this.detail;
	}

	@Override
	public void setDetail(String detail) {
		this.detail = detail;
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
	public List<IStepDef> getSteps() {
		return this.steps;
	}

	@Override
	public IInterfaceDef getInterfaceDef() {
		return this.interfaceDef;
	}

	@Override
	public void setInterfaceDef(IInterfaceDef interfaceDef) {
		this.interfaceDef = interfaceDef;
	}

	/**
	 * Stores the given list reference instead of copying it, so the caller's list is shared and
	 * later changes to it alter this transaction's steps.
	 */
	@Override
	public void setSteps(List<IStepDef> steps) {
		this.steps = steps;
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
	public IProcessDef getProcessDef() {
		return this.processDef;
	}

	@Override
	public void setProcessDef(IProcessDef processDef) {
		this.processDef = processDef;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String getLogLevel() {
		return this.logLevel;
	}

	@Override
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public boolean isSingleton() {
		return this.singleton;
	}

	@Override
	public void setSingleton(boolean isSingleton) {
		this.singleton = isSingleton;
	}

	@Override
	public long getTimeout() {
		return this.timeout;
	}

	@Override
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean isReload() {
		return this.reload;
	}

	@Override
	public void setReload(boolean isreload) {
		this.reload = isreload;
	}

	/**
	 * Two transactions match only when id, version, the other attributes, processDef and the steps
	 * list in the same order are all equal; because interfaceDef is not compared, the same
	 * definition under two interfaces compares equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/**
	 * The hash covers the same mutable fields, so a transaction changed through a setter after it
	 * was placed in a hash-based collection will hash to a different bucket.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
