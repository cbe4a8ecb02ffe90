/*
 * Holds the shared settings of a generated class (package, class name, implemented interface and
 * web service attributes) and the StringBuffer that a subclass's execute() fills with Java source.
 * Callers set the fields, call execute(), then read the text through getSb(). Equality depends
 * only on the configured fields, not on the generated text.
 */
package com.quavovik.eibs.bean;

import com.quavovik.eibs.core.model.IBean;

import java.util.Objects;

/**
 * 由cfg/beans配置生成java源码的类描述，execute()把源码生成到sb中
 */
public abstract class Bean implements IBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as the empty string, and the setter turns null into the empty string, so the setter
	 * never stores null; JavaBean.execute() calls length() on this field without a null check.
	 */
	protected String packageName = "";
	protected String className;
	/**
	 * 实现的接口（全名），为空时表示普通类或接口本身
	 */
	protected String ImplName;
	protected String serviceName;
	protected String tagetNameSpace;
	protected String wsdlLocation;
	/**
	 * 生成的源码
	 */
	protected StringBuffer sb = new StringBuffer();

	/**
	 * 生成源码到sb
	 */
	@Override
	public abstract void execute();

	@Override
	public String getPackageName() {
		return packageName;
	}

	/**
	 * 包名，未配置时为默认包（空串）
	 */
	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName == null ? "" : packageName.trim();
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public String getImplName() {
		return ImplName;
	}

	@Override
	public void setImplName(String implName) {
		ImplName = implName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getTagetNameSpace() {
		return tagetNameSpace;
	}

	public void setTagetNameSpace(String tagetNameSpace) {
		this.tagetNameSpace = tagetNameSpace;
	}

	public String getWsdlLocation() {
		return wsdlLocation;
	}

	public void setWsdlLocation(String wsdlLocation) {
		this.wsdlLocation = wsdlLocation;
	}

	@Override
	public StringBuffer getSb() {
		return sb;
	}

	@Override
	public boolean equals(Object obj) {
		// Classes must match exactly, so a JavaBean never equals a different Bean subclass. sb is
		// not compared, so a bean still equals its copy after execute() has filled the buffer.
		if (obj == null || obj.getClass() != getClass())
			return false;
		Bean bean = (Bean) obj;
		return Objects.equals(packageName, bean.packageName)
				&& Objects.equals(className, bean.className)
				&& Objects.equals(ImplName, bean.ImplName)
				&& Objects.equals(serviceName, bean.serviceName)
				&& Objects.equals(tagetNameSpace, bean.tagetNameSpace)
				&& Objects.equals(wsdlLocation, bean.wsdlLocation);
	}
}
