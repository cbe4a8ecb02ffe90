/*
 * Holds one call element parsed by XStream. Its attributes name the interface and transaction to
 * invoke, plus tag, scope, mode, pre and merge, and nested argument elements collect into a list.
 * xpath never comes from the XML, and load2DefFactory hands this whole object to AbsDefFactory.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.frame.AbsDefFactory;
import com.quavovik.eibs.core.frame.IFactoryDef;
import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.ICallDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * &lt;call interfaceName transactionName type mode tag scope pre merge&gt;: 调用其他事务
 */
@XStreamAlias("call")
public class CallDef extends AbsDef implements ICallDef, IFactoryDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String tag;
	@XStreamAsAttribute
	private String scope;
	@XStreamAsAttribute
	private String interfaceName;
	@XStreamAsAttribute
	private String transactionName;
	@XStreamAsAttribute
	private String type;
	@XStreamAsAttribute
	private String mode;
	@XStreamAsAttribute
	private String pre;
	@XStreamAsAttribute
	private String merge;
	/**
	 * Because the collection is implicit, argument elements sit directly inside call with no
	 * wrapping element, and they keep their document order in this list.
	 */
	@XStreamImplicit
	private List<IArgumentDef> arguments = new ArrayList<IArgumentDef>();
	/** 节点在配置文件中的路径 */
	@XStreamOmitField
	private String xpath;

	/**
	 * 以节点路径和接口名登记到全局定义工厂
	 */
	@Override
	public void load2DefFactory(String locator, String fileName) {
		// Passes locator, fileName and this object on unchanged; AbsDefFactory.addDef decides what
		// is stored.
		AbsDefFactory.addDef(locator, fileName, this);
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
	public String getScope() {
		return this.scope;
	}

	@Override
	public void setScope(String scope) {
		this.scope = scope;
	}

	@Override
	public String getInterfaceName() {
		return this.interfaceName;
	}

	@Override
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	@Override
	public String getTransactionName() {
		return this.transactionName;
	}

	@Override
	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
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
	public List<IArgumentDef> getArguments() {
		return this.arguments;
	}

	/**
	 * Replaces the list reference. getArguments returns this same list, so later edits made
	 * through either side are shared.
	 */
	@Override
	public void setArguments(List<IArgumentDef> arguments) {
		this.arguments = arguments;
	}

	@Override
	public String getMode() {
		return this.mode;
	}

	@Override
	public void setMode(String mode) {
		this.mode = mode;
	}

	@Override
	public String getXpath() {
		return this.xpath;
	}

	/**
	 * XStream skips this field, so here it is filled only by this setter; until the setter is
	 * called, getXpath returns null.
	 */
	@Override
	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	@Override
	public String getPre() {
		return this.pre;
	}

	@Override
	public void setPre(String pre) {
		this.pre = pre;
	}

	@Override
	public String getMerge() {
		return this.merge;
	}

	@Override
	public void setMerge(String merge) {
		this.merge = merge;
	}

	@Override
	public String getUnique() {
		// interfaceName acct and transactionName query give call:acct.query. Tag, scope and
		// arguments play no part, so two calls to the same transaction share a key.
		return new StringBuilder().append("call:").append(this.interfaceName)
				.append(".").append(this.transactionName).toString();
	}
}
