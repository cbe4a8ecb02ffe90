/*
 * Models a process element. Its id comes from an attribute, and its child step and branch nodes
 * are collected in order into subList. The exception step name is kept out of XML mapping and must
 * be supplied through setExceptionTaskName. The nested TaskDef is a separate class from the
 * top-level TaskDef in this package and maps one step element.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IProcessDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * &lt;process id&gt;: 事务的流程定义, 子节点为&lt;step id nextstep/&gt;与&lt;if/elseif/else&gt;,
 * &lt;exception id/&gt;指定出错时执行的步骤
 */
@XStreamAlias("process")
public class ProcessDef implements IProcessDef, Serializable {

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String id;
	/**
	 * Omitted from XStream mapping, so after parsing this stays null until setExceptionTaskName is
	 * called.
	 */
	@XStreamOmitField
	private String exceptionTaskName;
	@XStreamImplicit
	private List<IAbsDef> subList = new ArrayList<IAbsDef>();

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getExceptionTaskName() {
		return this.exceptionTaskName;
	}

	@Override
	public void setExceptionTaskName(String exceptionTaskName) {
		this.exceptionTaskName = exceptionTaskName;
	}

	@Override
	public List<IAbsDef> getSubList() {
		return this.subList;
	}

	@Override
	public void setSubList(List<IAbsDef> subList) {
		this.subList = subList;
	}

	/**
	 * Reflection compares id, exceptionTaskName and subList, and List.equals depends on order, so
	 * the same steps in another order make two processes unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * 流程中的&lt;step id nextstep/&gt;: name为要执行的步骤id, value为nextstep
	 */
	@XStreamAlias("step")
	public class TaskDef extends AbsDef implements Serializable {
		private static final long serialVersionUID = 1L;

		@XStreamAsAttribute
		@XStreamAlias("id")
		private String name;
		@XStreamAsAttribute
		@XStreamAlias("nextstep")
		private String value;

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * The key uses only the step id: id s1 yields task:s1, and a missing id yields task:null.
		 */
		@Override
		public String getUnique() {
			return new StringBuilder().append("task:").append(this.name).toString();
		}
	}
}
