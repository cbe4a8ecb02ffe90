package com.quavovik.eibs.bean;

import java.io.Serializable;

/**
 * 生成类的属性/方法参数：名称、类型，以及web service参数是否放在soap头中（header）
 */
public class Property implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String header;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof Property))
			return false;
		Property p = (Property) obj;
		return same(name, p.name) && same(type, p.type) && same(header, p.header);
	}

	@Override
	public int hashCode() {
		int h = name == null ? 0 : name.hashCode();
		h = h * 31 + (type == null ? 0 : type.hashCode());
		return h * 31 + (header == null ? 0 : header.hashCode());
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
