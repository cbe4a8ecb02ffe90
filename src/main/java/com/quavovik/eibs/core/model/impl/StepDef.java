/*
 * Holds one transaction step: its id and level attributes, the ordered definitions it runs, and a
 * link back to its transaction that is set in code rather than read from XML.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IStepDef;
import com.quavovik.eibs.core.model.ITransactionDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * &lt;step id level&gt;: 事务的一个步骤
 */
@XStreamAlias("step")
public class StepDef extends AbsDef implements IStepDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String id;
	@XStreamAsAttribute
	private String level;
	/** 所属事务(反向引用, 不参与比较与序列化) */
	@XStreamOmitField
	private transient ITransactionDef transaction;
	/**
	 * Implicit list: child elements appear directly under step and stay in document order.
	 * setExecuteList replaces the list, while getExecuteList exposes it for in-place changes.
	 */
	@XStreamImplicit
	private List<IAbsDef> executeList = new ArrayList<IAbsDef>();

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public ITransactionDef getTransaction() {
		return this.transaction;
	}

	@Override
	public void setTransaction(ITransactionDef transaction) {
		this.transaction = transaction;
	}

	@Override
	public String getLevel() {
		return this.level;
	}

	@Override
	public void setLevel(String level) {
		this.level = level;
	}

	@Override
	public List<IAbsDef> getExecuteList() {
		return this.executeList;
	}

	@Override
	public void setExecuteList(List<IAbsDef> executeList) {
		this.executeList = executeList;
	}

	@Override
	public String getUnique() {
		return new StringBuilder().append("step:").append(this.id).toString();
	}
}
