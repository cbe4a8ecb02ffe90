/*
 * Describes one reflective function: a constructor, method or field of a class, with its parameter
 * types, error and alias text and a static flag. Unlike the other definitions it has no setters
 * and is built only through its constructor, which lowercases the kind. Only resetType changes it
 * afterwards, by rewriting the parameter types to include the target object.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.util.StringUtil;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * &lt;reflect class static&gt;&lt;constructor|method|field name type alias error static/&gt;&lt;/reflect&gt;:
 * 以反射调用的函数(构造方法、方法或属性)
 */
@XStreamAlias("reflect")
public class ReflectDef extends AbsDef implements IFunctionDef, Serializable {

	private static final long serialVersionUID = 1L;

	/** constructor, method 或 field */
	@XStreamAsAttribute
	private String method;
	/** 参数类型, 逗号分隔, 例如"String,int" */
	@XStreamAsAttribute
	private String type;
	/** 方法名、属性名, 或构造方法的简单类名 */
	@XStreamAsAttribute
	private String name;
	/** 全限定类名 */
	@XStreamAsAttribute
	@XStreamAlias("class")
	private String clazz;
	@XStreamAsAttribute
	private String error;
	@XStreamAsAttribute
	private String alias;
	@XStreamAsAttribute
	@XStreamAlias("static")
	private boolean isStatic;

	public ReflectDef(String method, String type, String name, String clazz, String error, String alias,
			boolean isStatic) {
		// 节点名不区分大小写(FunctionParser), 统一为小写以便FunctionInstanceFactory选择实例
		this.method = method == null ? null : method.toLowerCase();
		this.type = type;
		this.name = name;
		this.clazz = clazz;
		this.error = error;
		this.alias = alias;
		this.isStatic = isStatic;
	}

	/**
	 * 非静态的方法和属性以第一个参数为目标对象(MethodFunctionInstance, FieldFunctionInstance),
	 * 在参数类型前加上Object, 使函数键与调用时的参数一致
	 */
	public ReflectDef resetType() {
		// Example: a non-static method definition with type String,int becomes Object,String,int,
		// and an empty type becomes Object. Static definitions and constructors keep their type.
		// Each call prepends again, so it must run only once per definition.
		if (!this.isStatic && (METHOD_TYPE.equals(this.method) || FIELD_TYPE.equals(this.method))) {
			if (StringUtil.isEmpty(this.type)) {
				this.type = "Object";
			} else {
				this.type = new StringBuilder().append("Object,").append(this.type).toString();
			}
		}
		return this;
	}

	@Override
	public String getMethod() {
		return this.method;
	}

	public String getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	public String getClazz() {
		return this.clazz;
	}

	@Override
	public String getError() {
		return this.error;
	}

	public String getAlias() {
		return this.alias;
	}

	public boolean isStatic() {
		return this.isStatic;
	}

	@Override
	public String getUnique() {
		// The key is kind:class.name, e.g. method:java.lang.Math.max; the parameter types are not
		// part of it.
		return new StringBuilder().append(this.method).append(":").append(this.clazz)
				.append(".").append(this.name).toString();
	}
}
